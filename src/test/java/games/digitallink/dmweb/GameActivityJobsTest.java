package games.digitallink.dmweb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebViewClientCompat;

import games.digitallink.dmweb.widget.WidgetSnapshot;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.ShadowServiceWorkerController;

/**
 * GameActivity jobs (start, load recovery, health check, picture-in-picture, lifecycle), driven the
 * way Android and a page drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityJobsTest {
    private static final String ROOT = "https://webapp.example/?client=android-shell-22";
    private static final String CACHED =
        "https://webapp.example/__android_release_bootstrap__/?client=android-shell-22"
            + "&dmwebCachedActive=1";
    private static final String DEEP_LINK = "dmweb://widget/1?battleInvite=42&widgetTarget=battle";
    private static final String DEEP = "&battleInvite=42&widgetTarget=battle";
    private static final String PACKAGED =
        "https://webapp\\.example/__android__/index\\.html\\?client=22-\\d+";

    private ActivityController<GameActivity> controller;

    private GameActivity launch(String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .setClassName("games.digitallink.dmweb", GameActivity.class.getName());
        if (data != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    /** Taps Start and returns the WebView GameActivity built. */
    private static WebView tapStart(GameActivity activity) {
        activity.findViewById(R.id.start_game_button).performClick();
        return activity.findViewById(R.id.game_webview);
    }

    /** Waits for the preflight (own executor) to load something other than {@code previous}. */
    private static String awaitUrl(WebView view, String previous) throws InterruptedException {
        ShadowWebView web = shadowOf(view);
        for (int i = 0; i < 300 && Objects.equals(web.getLastLoadedUrl(), previous); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return web.getLastLoadedUrl();
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static void networkError(WebView view, String url, boolean mainFrame) {
        client(view).onReceivedError(view, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    private static void httpError(WebView view, int status, Map<String, String> headers) {
        client(view).onReceivedHttpError(view, request(view.getUrl(), true),
            new WebResourceResponse("text/html", "UTF-8", status, "Error", headers, null));
    }

    private static TextView errorText(GameActivity activity) {
        return activity.findViewById(R.id.load_error);
    }

    private static void assertErrorShown(GameActivity activity, int text) {
        assertEquals(View.VISIBLE, errorText(activity).getVisibility());
        assertEquals(activity.getString(text), errorText(activity).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progress).getVisibility());
    }

    @Test
    public void startGameBuildsWebViewAndPreflightLoadsCachedReleaseWithDeepLink()
            throws Exception {
        GameActivity activity = launch(DEEP_LINK);
        WebView view = tapStart(activity);
        View progress = activity.findViewById(R.id.loading_progress);

        assertEquals(View.GONE, activity.findViewById(R.id.start_screen).getVisibility());
        WebSettings settings = view.getSettings();
        assertTrue(settings.getUserAgentString().endsWith(" DMWebAndroid/22 DMWebWidget/1 DMWebCaps/"
            + String.join(",", WebReleaseCompatibility.CAPABILITIES)));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(view).getJavascriptInterface("AndroidWidget") instanceof WidgetBridge);
        assertTrue(client(view) instanceof WebViewClientCompat);
        assertNotNull(shadowOf(view).getWebChromeClient());
        assertNotNull(((ShadowServiceWorkerController.Controller)
            ServiceWorkerController.getInstance()).client);

        // The preflight runs on its own executor: nothing is loaded until its result reaches the
        // UI thread. The game-server stand-in holds no dmweb-release.json, so the manifest is
        // unavailable and the cached active release is loaded from the cache only, carrying the
        // deep-link parameters.
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(CACHED + DEEP, awaitUrl(view, null));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, settings.getCacheMode());
        // Cache-only applies to that one load: a finished page resets it.
        client(view).onPageFinished(view, CACHED + DEEP);
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A new intent reloads only with a positive invite or a recognised widget target.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("dmweb://widget/1?battleInvite=-5&widgetTarget=admin")));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("dmweb://widget/1?widgetTarget=settings")));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(CACHED + "&widgetTarget=settings", awaitUrl(view, CACHED + DEEP));
    }

    @Test
    public void loadFailuresRecoverThroughPackagedClientRetryAndErrorText() throws Exception {
        GameActivity activity = launch(DEEP_LINK);
        WebView view = tapStart(activity);
        String cached = awaitUrl(view, null);
        assertEquals(CACHED + DEEP, cached);
        ShadowWebView web = shadowOf(view);

        // Subresource errors are ignored; the first main-frame error switches to the packaged
        // client, the next one shows the network error text.
        networkError(view, "https://webapp.example/app.js", false);
        assertEquals(cached, web.getLastLoadedUrl());
        networkError(view, cached, true);
        String packaged = web.getLastLoadedUrl();
        assertTrue(packaged, packaged.matches(PACKAGED + DEEP));
        networkError(view, packaged, true);
        assertEquals(packaged, web.getLastLoadedUrl());
        assertErrorShown(activity, R.string.load_error_network);

        // Tapping the error text restarts loading with a fresh preflight.
        errorText(activity).performClick();
        assertEquals(View.GONE, errorText(activity).getVisibility());
        assertEquals(cached, awaitUrl(view, packaged));

        // 409: one retry of the remote root without cache, a second 409 goes packaged.
        httpError(view, 409, Map.of());
        assertEquals(ROOT + "&dmwebReleaseRetry=1" + DEEP, web.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        httpError(view, 409, Map.of());
        assertEquals(packaged, web.getLastLoadedUrl());
        // In packaged mode an HTTP error has nothing left to fall back to.
        httpError(view, 500, Map.of());
        assertEquals(packaged, web.getLastLoadedUrl());
        assertErrorShown(activity, R.string.load_error);

        // 504 with the rollback header (case-insensitive value) is a required packaged rollback.
        errorText(activity).performClick();
        assertEquals(cached, awaitUrl(view, packaged));
        httpError(view, 504, Map.of("X-DMWeb-Release-Rollback", "Packaged-Fallback-Required"));
        assertEquals(packaged, web.getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("DmWebActivity").stream().anyMatch(entry ->
            entry.msg.endsWith("remote-http-PACKAGED_ROLLBACK_REQUIRED-504")));

        // Renderer gone: the WebView is removed and destroyed, the error text shows, and tapping
        // it builds a new WebView that loads again.
        ViewGroup container = activity.findViewById(R.id.game_engine_container);
        assertTrue(client(view).onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(0, container.getChildCount());
        assertTrue(web.wasDestroyCalled());
        assertErrorShown(activity, R.string.load_error);
        errorText(activity).performClick();
        WebView rebuilt = activity.findViewById(R.id.game_webview);
        assertNotSame(view, rebuilt);
        assertEquals(cached, awaitUrl(rebuilt, null));

        // Links: other origins (scheme and port count) open outside, the game origin stays,
        // the updater namespace is refused and the packaged client is loaded.
        WebViewClient links = client(rebuilt);
        for (String external : new String[] {
                "https://example.org/help", "http://webapp.example/", "https://webapp.example:8443/"}) {
            assertTrue(links.shouldOverrideUrlLoading(rebuilt, request(external, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(external, opened.getDataString());
        }
        assertFalse(links.shouldOverrideUrlLoading(rebuilt,
            request("https://WEBAPP.example:443/news", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(links.shouldOverrideUrlLoading(rebuilt,
            request("https://webapp.example/__android_release_bootstrap__/", true)));
        assertTrue(shadowOf(rebuilt).getLastLoadedUrl().matches(PACKAGED + DEEP));
    }

    @Test
    public void remoteRootIsAskedForReadinessAfter25Seconds() throws Exception {
        GameActivity activity = launch(null);
        WebView view = tapStart(activity);
        String cached = awaitUrl(view, null);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = client(view);
        // The bootstrap hands over to the remote root.
        web.pushEntryToHistory(ROOT);

        // Another page starting before the timeout cancels the check.
        client.onPageStarted(view, ROOT, null);
        client.onPageStarted(view, "https://webapp.example/news", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(web.getLastEvaluatedJavascriptCallback());

        // Ready: nothing changes, and the answered check cannot act again.
        client.onPageStarted(view, ROOT, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertNull(web.getLastEvaluatedJavascriptCallback());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(web.getLastEvaluatedJavascript().contains("dmwebRuntimeReady"));
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("\"ready\"");
        answer.onReceiveValue("\"fallback\"");
        assertEquals(cached, web.getLastLoadedUrl());

        // Candidate rollback: the page rolls itself back, the shell stays.
        client.onPageStarted(view, ROOT, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"candidate-rollback\"");
        assertEquals(cached, web.getLastLoadedUrl());

        // Any other answer switches to the packaged client.
        client.onPageStarted(view, ROOT, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(web.getLastLoadedUrl().matches(PACKAGED));
    }

    @Test
    public void pictureInPictureModeIsToldToThePageAndKeepsWebViewRunning() throws Exception {
        GameActivity activity = launch(null);
        WebView view = tapStart(activity);
        awaitUrl(view, null);
        ShadowWebView web = shadowOf(view);
        Configuration config = activity.getResources().getConfiguration();

        assertFalse(web.wasOnResumeCalled());
        activity.onPictureInPictureModeChanged(true, config);
        assertEquals("window.__dmwebSetNativePictureInPicture?.(true)",
            web.getLastEvaluatedJavascript());
        assertTrue(web.wasOnResumeCalled());
        // Pausing in picture-in-picture keeps the game running.
        controller.pause();
        assertFalse(web.wasOnPauseCalled());

        activity.onPictureInPictureModeChanged(false, config);
        assertEquals("window.__dmwebSetNativePictureInPicture?.(false)",
            web.getLastEvaluatedJavascript());
        controller.resume().pause();
        assertTrue(web.wasOnPauseCalled());
    }

    @Test
    public void lifecycleSyncsPageRestoresPackagedStateAndGoesBackThroughHistory()
            throws Exception {
        GameActivity activity = launch(null);
        WebView view = tapStart(activity);
        String cached = awaitUrl(view, null);

        controller.pause();
        assertEquals("window.__dmwebWidgetSync?.()", shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(shadowOf(view).wasOnPauseCalled());
        WidgetSnapshot.setInAnotherDevice(activity, true);
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript()
            .startsWith("window.__dmwebInAnotherDevice=true;window.__dmwebWidgetSync?.();"));

        // A remote page is not restored: the recreated activity skips the start screen and runs a
        // new preflight instead.
        shadowOf(view).pushEntryToHistory(ROOT);
        controller.recreate();
        activity = controller.get();
        view = activity.findViewById(R.id.game_webview);
        assertEquals(cached, awaitUrl(view, null));
        assertEquals(cached, view.getUrl());

        // A packaged client comes back from saved state with its asset routing on and its
        // fallback used up, without a preflight.
        networkError(view, cached, true);
        String packaged = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).pushEntryToHistory(packaged);
        controller.recreate();
        activity = controller.get();
        view = activity.findViewById(R.id.game_webview);
        assertEquals(packaged, view.getUrl());
        WebResourceResponse asset = ((ShadowServiceWorkerController.Controller)
            ServiceWorkerController.getInstance()).client.shouldInterceptRequest(
                request("https://webapp.example/assets/packaged-client.js", false));
        assertEquals("text/javascript", asset.getMimeType());
        assertNotNull(asset.getData());
        networkError(view, packaged, true);
        assertErrorShown(activity, R.string.load_error_network);
        assertEquals(packaged, shadowOf(view).getLastLoadedUrl());

        // Back walks the WebView history first, then leaves the activity.
        shadowOf(view).pushEntryToHistory("https://webapp.example/news");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(packaged, view.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // Where leaving only backgrounds the task, back walks the history again on return.
        shadowOf(view).pushEntryToHistory("https://webapp.example/news");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(view).getGoBackInvocations());
    }
}
