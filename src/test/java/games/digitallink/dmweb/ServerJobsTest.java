/*
 * End-to-end checks of two flows against local server fixtures: the release preflight choosing
 * between the cached release and the packaged client, and the home-screen widget sync driven by
 * the page's session, the periodic presence job and boot. Fixture responses are files under
 * GameServers.dir(), one directory per host, which the tests rewrite between steps; reset() runs
 * before and after each test. startGame() launches GameActivity, taps start, waits for the first
 * load and keeps the page's AndroidWidget bridge for the sync test.
 */
package games.digitallink.dmweb;

import static games.digitallink.dmweb.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import games.digitallink.dmweb.ReleaseLaunchPolicy.Decision;
import games.digitallink.dmweb.ReleaseLaunchPolicy.Destination;
import games.digitallink.dmweb.WebReleaseCompatibility.Result;
import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetInstanceRegistry;
import games.digitallink.dmweb.widget.WidgetPresenceJobService;
import games.digitallink.dmweb.widget.WidgetSession;
import games.digitallink.dmweb.widget.WidgetSessionPoller;
import games.digitallink.dmweb.widget.WidgetSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import standin.GameServers;

/** The release preflight and the widget sync against the stand-in, as GameActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by startGame(); null until a test starts the game.
     */
    private WidgetBridge bridge;

    @Before
    public void resetServers() throws Exception {
        GameServers.reset();
    }

    /**
     * Stops the session poller before the servers are reset, so no poll carries on after the test.
     */
    @After
    public void stop() throws Exception {
        WidgetSessionPoller.stop();
        GameServers.reset();
    }

    @Test
    public void preflightPicksCachedReleaseOrPackagedClient() throws Exception {
        // No dmweb-release.json on the game origin: the last verified release, from cache only.
        Result missing = check();
        assertEquals(Result.Status.UNAVAILABLE, missing.status);
        assertEquals("manifest-http-404", missing.reason);
        assertEquals(Destination.CACHED_ACTIVE_RELEASE, ReleaseLaunchPolicy.decide(missing).destination);
        WebView web = startGame();
        // The cached path is marked with dmwebCachedActive=1 and the WebView is limited to its
        // cache.
        assertEquals("1", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("dmwebCachedActive"));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web.getSettings().getCacheMode());

        // A manifest that arrives but is not JSON, or not signed by the built-in key, blocks.
        Path file = GameServers.dir().resolve("webapp.example/dmweb-release.json");
        // Rewriting the file changes what the next check() fetches; each check() is a fresh
        // request.
        Files.writeString(file, "<html>");
        assertEquals(Result.Status.BLOCKED, check().status);
        assertEquals("manifest-invalid", check().reason);
        JSONObject manifest = new JSONObject("{schemaVersion:2,basePath:'/',entrypoint:'/',"
            + "entrypointSha256:'e1',minShellVersionCode:1,minWebViewMajor:1,widgetSchemaVersion:1,"
            + "requiredCapabilities:['release-contract-v1'],rollout:{basisPoints:10000,salt:'s1'},files:[]}");
        // A signature value of filler bytes; release id, algorithm and key id are all correct, so
        // verification reaches the signature step and fails there.
        byte[] notASignature = new byte[384];
        Arrays.fill(notASignature, (byte) 1);
        // The release id is computed before the signature object is attached.
        manifest.put("releaseId", ReleaseManifestVerifier.calculateReleaseId(manifest))
            .put("signature", new JSONObject().put("algorithm", ReleaseManifestVerifier.ALGORITHM)
                .put("keyId", ReleaseManifestVerifier.KEY_ID)
                .put("value", Base64.getEncoder().encodeToString(notASignature)));
        Files.writeString(file, manifest.toString());
        Result blocked = check();
        assertEquals(Result.Status.BLOCKED, blocked.status);
        assertEquals("manifest-signature", blocked.reason);
        Decision decision = ReleaseLaunchPolicy.decide(blocked);
        assertEquals(Destination.PACKAGED_FALLBACK, decision.destination);
        assertEquals(ReleaseLaunchPolicy.Reason.INCOMPATIBLE_RELEASE, decision.reason);
        // The packaged fallback loads from the app's own path, with a client query checked here
        // only by its prefix.
        Uri packaged = Uri.parse(shadowOf(startGame()).getLastLoadedUrl());
        assertEquals("/__android__/index.html", packaged.getPath());
        assertTrue(packaged.getQueryParameter("client").startsWith("22-"));
    }

    @Test
    public void widgetSyncFollowsSessionHeartbeatAndPeriodicJob() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(ctx))
            .createWidget(DmWebWidgetProvider.class, R.layout.widget_dmweb);
        // Marked configured so the sync has a widget to update.
        WidgetInstanceRegistry.markConfigured(ctx, id);
        startGame();
        // The page signs in; the server holds this installation's device id as the pet's owner.
        String device = bridge.getDeviceId("");
        // The device id the page received is written as the server-side owner, so the widget does
        // not report the pet as held by another device.
        writeSession("standin-widget-token", device);
        // Marked disconnected first, so the later "connected" shows the sync itself recorded the
        // connection.
        DmWebConnectionState.markDisconnected(ctx);
        bridge.publishSession(new JSONObject().put("token", "standin-widget-token")
            .put("deviceId", device).put("petId", 7).toString());
        // Publishing the session starts the sync; the wait ends once the invitation id from the
        // fixtures appears.
        await(() -> WidgetSnapshot.load(ctx).battleInviteId == 41);
        WidgetSnapshot pet = WidgetSnapshot.load(ctx);
        assertEquals("Stand-in Pet", pet.name);
        assertEquals(3, pet.poopCount);
        assertTrue(pet.battleInvitePending);
        assertEquals("Stand-in Rival", pet.battleInviteFrom);
        assertFalse(pet.inAnotherDevice);
        assertEquals("connected", DmWebConnectionState.load(ctx));

        // The periodic job: a server error asks for a retry and marks the connection lost.
        Files.writeString(api("session.json"), "{");
        // A truncated JSON body is a server error rather than an answer, so the job asks for a
        // retry and the connection is marked lost.
        assertTrue(runJob().getIsRescheduleNeeded());
        assertEquals("disconnected", DmWebConnectionState.load(ctx));

        // Boot: the receiver schedules the job again and polls; another device now holds the pet
        // and another invitation waits (the poll's last step).
        JobScheduler jobs = ctx.getSystemService(JobScheduler.class);
        // Pending jobs are cleared, so the one found after boot can only come from the boot
        // receiver.
        jobs.cancelAll();
        // The server session now names a different device, which the widget shows as
        // inAnotherDevice.
        writeSession("standin-widget-token", "another-phone-0002");
        Files.writeString(api("invitation.json"), "{\"invitation\":{\"id\":42}}");
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> WidgetSnapshot.load(ctx).inAnotherDevice && WidgetSnapshot.load(ctx).battleInviteId == 42);
        // Exactly one job, periodic and persisted so it survives a reboot.
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(WidgetPresenceJobService.class.getName(), pending.get(0).getService().getClassName());
        assertTrue(pending.get(0).isPeriodic() && pending.get(0).isPersisted());

        // An unknown token's heartbeat (404) drops the session; an answer, so no retry.
        writeSession("revoked-token", device);
        // The server now holds only "revoked-token", so the token the app kept is unknown and its
        // heartbeat gets a 404.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertFalse(WidgetSession.load(ctx).isValid());
        // The 404 still came from the server, so the connection stays connected.
        assertEquals("connected", DmWebConnectionState.load(ctx));
    }

    private static Result check() {
        // Each call fetches the manifest again from the game host's root.
        return RemoteReleasePreflight.check(RuntimeEnvironment.getApplication(), "https://webapp.example/");
    }

    private WebView startGame() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ctx, GameActivity.class.getName());
        // Launches from the launcher intent and taps start to load the game.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        activity.findViewById(R.id.start_game_button).performClick();
        WebView web = activity.findViewById(R.id.game_webview);
        // Loading is asynchronous, so the wait ends when the first URL reaches the WebView.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The object the page calls as AndroidWidget; the test calls it directly in place of the
        // page.
        bridge = (WidgetBridge) shadowOf(web).getJavascriptInterface("AndroidWidget");
        return web;
    }

    private ShadowJobService runJob() {
        WidgetPresenceJobService service =
            Robolectric.buildService(WidgetPresenceJobService.class).create().get();
        // JobParameters has no public constructor; the job only hands it back to jobFinished.
        assertTrue(service.onStartJob(null));
        ShadowJobService job = Shadow.extract(service);
        await(job::getIsJobFinished);
        return job;
    }

    /**
     * Files under the widget API host's directory, which the sync reads.
     */
    private static Path api(String name) {
        return GameServers.dir().resolve("widget-api.example").resolve(name);
    }

    /**
     * Server-side session record: token, owning device id and pet 7, the same pet the page
     * publishes.
     */
    private static void writeSession(String token, String owner) throws Exception {
        Files.writeString(api("session.json"), new JSONObject().put("token", token)
            .put("deviceId", owner).put("petId", 7).toString());
    }
}
