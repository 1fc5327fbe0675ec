/*
 * Unit checks for the rules that decide which web client a launch loads: manifest verification,
 * device compatibility and rollout bucketing, the launch and HTTP-retry policies, preflight
 * against an unreachable host, packaged path normalisation, the bootstrap's request routing, and
 * size-limited stream reading. The rules are called directly with fixed inputs; the manifest test
 * signs with a freshly generated RSA key pair and passes its public key in as the trusted map, so
 * verification runs against a key the test controls. The helpers at the end build signed
 * manifests, deep copies and short forms of the calls.
 */
package games.digitallink.dmweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.Uri;

import games.digitallink.dmweb.AndroidReleaseBootstrap.WorkerRequestDecision;
import games.digitallink.dmweb.RemoteHttpRecoveryPolicy.Action;
import games.digitallink.dmweb.RemoteHttpRecoveryPolicy.Reason;
import games.digitallink.dmweb.WebReleaseCompatibility.Environment;
import games.digitallink.dmweb.WebReleaseCompatibility.Requirement;
import games.digitallink.dmweb.WebReleaseCompatibility.Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseRulesTest {
    /**
     * Game base URL; its "/game" path is the scope the routing checks below compare against.
     */
    private static final String GAME = "https://webapp.example/game";
    /**
     * Relaxed JSON that org.json accepts (unquoted keys, single quotes); the files are in
     * ascending url order, which the verifier requires, as the unsorted case below shows.
     */
    private static final String MANIFEST = "{schemaVersion:2,basePath:'/',entrypoint:'/',"
        + "entrypointSha256:'e1',minShellVersionCode:1,minWebViewMajor:1,widgetSchemaVersion:1,"
        + "requiredCapabilities:['release-contract-v1'],rollout:{basisPoints:10000,salt:'s1'},"
        + "files:[{url:'/a.js',sha256:'a1',sizeBytes:10},{url:'/b.js',sha256:'b1',sizeBytes:20}]}";

    @Test
    public void manifestVerificationChecksSchemaIdAlgorithmKeyThenSignature() throws Exception {
        // A key generated per run, so a signature can only verify through the trusted map passed
        // in.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Map<String, String> trusted = Map.of(ReleaseManifestVerifier.KEY_ID,
            Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // signed() adds the release id and signature; every negative case below starts from a copy
        // of this manifest and changes one thing.
        JSONObject manifest = signed(new JSONObject(MANIFEST), keys);
        ReleaseManifestVerifier.Verification ok = ReleaseManifestVerifier.verify(manifest, trusted);
        assertTrue(ok.reason, ok.valid);
        assertEquals(manifest.getString("releaseId"), ok.releaseId);
        // The built-in key does not accept our signature.
        assertEquals("manifest-signature", ReleaseManifestVerifier.verify(manifest).reason);

        // The schema check comes first: schemaVersion 1 is reported as manifest-schema, not as a
        // release id or signature mismatch.
        assertEquals("manifest-schema", reason(copy(manifest).put("schemaVersion", 1), trusted));
        JSONObject otherFile = copy(manifest);
        // Changing one file hash changes the release id the verifier recomputes, so the stored id
        // no longer matches.
        otherFile.getJSONArray("files").getJSONObject(1).put("sha256", "b2");
        assertEquals("manifest-release-id", reason(otherFile, trusted));
        JSONObject widerRollout = copy(manifest);
        // The rollout settings are part of the release id too, down to a single basis point.
        widerRollout.getJSONObject("rollout").put("basisPoints", 9999);
        assertEquals("manifest-release-id", reason(widerRollout, trusted));
        JSONObject algorithm = copy(manifest);
        // Algorithm and key id are checked before the signature bytes, each with its own reason.
        algorithm.getJSONObject("signature").put("algorithm", "RS256");
        assertEquals("manifest-signature-algorithm", reason(algorithm, trusted));
        JSONObject key = copy(manifest);
        key.getJSONObject("signature").put("keyId", "dmweb-rsa-other");
        assertEquals("manifest-signature-key", reason(key, trusted));
        // basePath is outside the release id but inside the signed text.
        assertEquals("manifest-signature", reason(copy(manifest).put("basePath", "/x/"), trusted));
        // Replacing "/b.js" with "/0.js" puts the files out of order; this manifest has no release
        // id or signature at all, yet the reason is manifest-invalid, so structure is checked
        // before either.
        JSONObject unsorted = new JSONObject(MANIFEST.replace("/b.js", "/0.js"));
        assertEquals("manifest-invalid", reason(unsorted, trusted));
        // A newline inside the rollout salt is likewise structurally invalid.
        JSONObject newline = new JSONObject(MANIFEST.replace("'s1'", "'s\\n1'"));
        assertEquals("manifest-invalid", reason(newline, trusted));
    }

    @Test
    public void compatibilityRunsChecksInOrderAndBucketsRollout() {
        // Device with shell version 22, WebView major 120, the full capability set, widget schema
        // 1 and seed "seed".
        Environment device = new Environment(22, 120, WebReleaseCompatibility.CAPABILITIES, 1, "seed");
        Set<String> caps = Set.of("widget-state-v1");
        assertEquals("compatible", evaluate(new Requirement(22, 120, caps, 1, 10000, "s"), device));
        // Contract errors win over version checks: shell 99 would fail shell-version, but an
        // environment WebView major of 0 makes the contract invalid, while a requirement major of
        // 0 is accepted in the cases below.
        assertEquals("invalid-contract", evaluate(new Requirement(99, 0, caps, 1, 10000, "s"),
            new Environment(22, 0, Set.of(), 1, "seed")));
        // A salt containing a space is also an invalid contract.
        assertEquals("invalid-contract", evaluate(new Requirement(99, 0, caps, 1, 10000, "s p"), device));
        // Each following case passes the previous check and breaks the next one, which shows the
        // order shell version, WebView version, widget schema, capability, rollout.
        assertEquals("shell-version", evaluate(new Requirement(23, 121, caps, 2, 10000, "s"), device));
        assertEquals("webview-version", evaluate(new Requirement(22, 121, caps, 2, 10000, "s"), device));
        assertEquals("widget-schema", evaluate(new Requirement(22, 120, Set.of("x"), 2, 10000, "s"), device));
        assertEquals("capability", evaluate(new Requirement(22, 120, Set.of("x"), 1, 0, "s"), device));
        // A partial rollout needs a usable seed: a blank seed is refused at 9999 basis points,
        // while the next case shows an empty seed passes when the rollout covers all 10000.
        assertEquals("rollout-seed", evaluate(new Requirement(0, 0, Set.of(), 1, 9999, "s"),
            new Environment(22, 120, Set.of(), 1, " ")));
        assertEquals("compatible", evaluate(new Requirement(0, 0, Set.of(), 1, 10000, "s"),
            new Environment(22, 120, Set.of(), 1, "")));
        // FNV-1a 32-bit reference values.
        assertEquals(0x811C9DC5L, WebReleaseCompatibility.fnv1a32(""));
        assertEquals(0xE40C292CL, WebReleaseCompatibility.fnv1a32("a"));
        assertEquals(0xBF9CF968L, WebReleaseCompatibility.fnv1a32("foobar"));
        // Recomputes the device's bucket from "salt-1:seed"; a device is in the rollout only when
        // its bucket is below basisPoints, so a threshold equal to the bucket excludes it and one
        // more includes it.
        int bucket = (int) (WebReleaseCompatibility.fnv1a32("salt-1:seed") % 10_000);
        assertEquals(Result.Status.ROLLOUT_EXCLUDED, WebReleaseCompatibility.evaluate(
            new Requirement(0, 0, Set.of(), 1, bucket, "salt-1"), device).status);
        assertEquals(Result.Status.COMPATIBLE, WebReleaseCompatibility.evaluate(
            new Requirement(0, 0, Set.of(), 1, bucket + 1, "salt-1"), device).status);
    }

    @Test
    public void launchAndHttpRecoveryPolicies() {
        // With no compatibility result at all, the launch falls back to the packaged client.
        assertEquals(ReleaseLaunchPolicy.Destination.PACKAGED_FALLBACK,
            ReleaseLaunchPolicy.decide(null).destination);
        assertEquals(ReleaseLaunchPolicy.Reason.VERIFIED_RELEASE,
            ReleaseLaunchPolicy.decide(Result.compatible()).reason);
        ReleaseLaunchPolicy.Decision partial = ReleaseLaunchPolicy.decide(Result.rolloutExcluded());
        assertEquals(ReleaseLaunchPolicy.Destination.CACHED_ACTIVE_RELEASE, partial.destination);
        assertEquals(ReleaseLaunchPolicy.Reason.PARTIAL_ROLLOUT, partial.reason);
        // An unavailable manifest, here an HTTP 500, keeps the cached release rather than the
        // packaged client.
        assertEquals(ReleaseLaunchPolicy.Destination.CACHED_ACTIVE_RELEASE,
            ReleaseLaunchPolicy.decide(Result.unavailable("manifest-http-500")).destination);
        ReleaseLaunchPolicy.Decision blocked = ReleaseLaunchPolicy.decide(Result.blocked("capability"));
        assertEquals(ReleaseLaunchPolicy.Destination.PACKAGED_FALLBACK, blocked.destination);
        // The blocking reason is passed through as detail.
        assertEquals("capability", blocked.detail);

        RemoteHttpRecoveryPolicy policy = new RemoteHttpRecoveryPolicy();
        // A conflict flagged as needing rollback goes straight to the packaged client without a
        // retry.
        assertEquals(Reason.PACKAGED_ROLLBACK_REQUIRED, policy.decide(409, true).reason);
        // The first plain 409 is retried remotely and numbered 1.
        RemoteHttpRecoveryPolicy.Decision retry = policy.decide(409, false);
        assertEquals(Action.RETRY_REMOTE, retry.action);
        assertEquals(1, retry.retryNumber);
        assertEquals(Reason.DEFINITIVE_HTTP_ERROR, policy.decide(500, false).reason);
        // The 500 in between does not clear the count: the next 409 is exhausted, and only reset()
        // allows another retry.
        assertEquals(Reason.CONFLICT_RETRY_EXHAUSTED, policy.decide(409, false).reason);
        policy.reset();
        assertEquals(Action.RETRY_REMOTE, policy.decide(409, false).action);
    }

    @Test
    public void preflightWithoutReachableManifestIsUnavailable() {
        // Port 1 on the loopback address gives no HTTP answer, so the reason is
        // manifest-unavailable rather than a manifest-http code.
        Result refused = RemoteReleasePreflight.check(RuntimeEnvironment.getApplication(),
            "http://127.0.0.1:1/game");
        assertEquals(Result.Status.UNAVAILABLE, refused.status);
        assertEquals("manifest-unavailable", refused.reason);
        // The major version is the leading run of digits; with no leading digit it is 0.
        assertEquals(121, RemoteReleasePreflight.parseWebViewMajor("121b.1"));
        assertEquals(0, RemoteReleasePreflight.parseWebViewMajor("dev"));
    }

    @Test
    public void packagedPathNormalisation() {
        // Surrounding spaces are trimmed, backslashes become slashes, and the query and fragment
        // are dropped.
        assertEquals("js/app.js", PackagedClientPathHandler.normalizeRelativePath(" \\js\\app.js?v=2#top"));
        // Leading slashes are stripped however many there are.
        assertEquals("index.html", PackagedClientPathHandler.normalizeRelativePath("///index.html"));
        // Rejected inputs: null, blank, nothing before a query, ".." even inside a name, an empty
        // segment, a percent escape and a control character.
        for (String bad : new String[] {null, " ", "?x", "a..b.js", "js//a.js", "a%2e.js", "a\n.js"}) {
            assertNull(bad, PackagedClientPathHandler.normalizeRelativePath(bad));
        }
    }

    @Test
    public void bootstrapRoutingAndUpdaterNamespace() {
        String dir = GAME + "/__android_release_bootstrap__";
        // Both the bootstrap copy and the worker at the game path are served pinned; method,
        // scheme and host compare case-insensitively, and an explicit 443 matches the HTTPS game
        // origin.
        assertEquals(WorkerRequestDecision.SERVE_PINNED, worker(dir + "/push-sw.js", "get"));
        assertEquals(WorkerRequestDecision.SERVE_PINNED,
            worker("HTTPS://WEBAPP.EXAMPLE:443/game/push-sw.js", "GET"));
        // A missing method is blocked rather than passed through.
        assertEquals(WorkerRequestDecision.BLOCK_METHOD, worker(GAME + "/push-sw.js", null));
        // A worker outside the game path, or on another port, is left to the network.
        assertEquals(WorkerRequestDecision.PASS_THROUGH, worker("https://webapp.example/push-sw.js", "GET"));
        assertEquals(WorkerRequestDecision.PASS_THROUGH,
            worker("https://webapp.example:8443/game/push-sw.js", "GET"));
        // Loading the bootstrap directory itself as a document is passed through.
        assertEquals(WorkerRequestDecision.PASS_THROUGH,
            AndroidReleaseBootstrap.classifyDocumentRequest(GAME, dir, "GET"));

        // Protected are the bootstrap directory, anything below it and the game-path worker with
        // any query; a path that only begins with the directory's name, or the plain-HTTP worker,
        // is not.
        assertTrue(AndroidReleaseBootstrap.isProtectedUpdaterUrl(GAME, dir));
        assertTrue(AndroidReleaseBootstrap.isProtectedUpdaterUrl(GAME, dir + "/x/y.html?q#f"));
        assertTrue(AndroidReleaseBootstrap.isProtectedUpdaterUrl(GAME, GAME + "/push-sw.js?v=1"));
        assertFalse(AndroidReleaseBootstrap.isProtectedUpdaterUrl(GAME, dir + "x"));
        assertFalse(AndroidReleaseBootstrap.isProtectedUpdaterUrl(GAME, "http://webapp.example/game/push-sw.js"));

        // The query and fragment on the constructor's game URL do not carry into bootstrap URLs.
        AndroidReleaseBootstrap bootstrap = new AndroidReleaseBootstrap(
            RuntimeEnvironment.getApplication(), Uri.parse(GAME + "?old=1#top"));
        // The launch URL's query is kept and its fragment dropped when it is moved under the
        // bootstrap directory.
        assertEquals(dir + "/?client=a&b=c",
            bootstrap.bootstrapUri(Uri.parse(GAME + "/?client=a&b=c#frag")).toString());
        // The worker response allows the game path as scope, so a worker served from the bootstrap
        // directory can control the whole game.
        assertEquals("/game/",
            bootstrap.route(Uri.parse(dir + "/push-sw.js")).getResponseHeaders().get("Service-Worker-Allowed"));

        // With the APK assets missing, the pinned paths answer 503 instead of reaching the network.
        AssetManager empty = new AssetManager();
        // getApplicationContext is overridden too, so code that switches to the application
        // context still sees the empty assets.
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return empty; }
        };
        AndroidReleaseBootstrap missing = new AndroidReleaseBootstrap(noAssets, Uri.parse(GAME));
        // Both the bootstrap page and the pinned worker come from APK assets; with none they
        // answer 503.
        assertEquals(503, missing.route(Uri.parse(dir + "/")).getStatusCode());
        assertEquals(503, missing.route(Uri.parse(dir + "/push-sw.js")).getStatusCode());
        // The packaged-client handler gives no response at all when the asset is absent.
        assertNull(PackagedClientPathHandler.bundles(noAssets).handle("assets/packaged-client.js"));
    }

    @Test
    public void streamReaderLimits() throws IOException {
        // Each "é" is two bytes in UTF-8, so the input is exactly 20000 bytes.
        byte[] data = "é".repeat(10_000).getBytes(StandardCharsets.UTF_8);
        // A limit equal to the length is accepted; one byte less throws IOException.
        assertEquals("é".repeat(10_000), StreamReader.readUtf8(new ByteArrayInputStream(data), 20_000));
        assertThrows(IOException.class,
            () -> StreamReader.readBytes(new ByteArrayInputStream(data), 19_999));
        // A null stream reads as an empty array, while a limit of zero is an argument error.
        assertEquals(0, StreamReader.readBytes(null, 1).length);
        assertThrows(IllegalArgumentException.class,
            () -> StreamReader.readBytes(new ByteArrayInputStream(data), 0));
    }

    /**
     * Stores the computed release id first, then signs the verifier's own payload with
     * SHA256withRSA and attaches the signature object last, with the algorithm and key id the
     * verifier expects.
     */
    private static JSONObject signed(JSONObject manifest, KeyPair keys) throws Exception {
        manifest.put("releaseId", ReleaseManifestVerifier.calculateReleaseId(manifest));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(ReleaseManifestVerifier.signingPayload(manifest).getBytes(StandardCharsets.UTF_8));
        return manifest.put("signature", new JSONObject()
            .put("algorithm", ReleaseManifestVerifier.ALGORITHM)
            .put("keyId", ReleaseManifestVerifier.KEY_ID)
            .put("value", Base64.getEncoder().encodeToString(signer.sign())));
    }

    /**
     * Round-trips through JSON text to get a deep copy, so editing the nested files, rollout or
     * signature objects leaves the signed original intact.
     */
    private static JSONObject copy(JSONObject manifest) throws Exception {
        return new JSONObject(manifest.toString());
    }

    /**
     * Asserts the manifest fails against the given keys and returns why.
     */
    private static String reason(JSONObject manifest, Map<String, String> trusted) {
        ReleaseManifestVerifier.Verification result = ReleaseManifestVerifier.verify(manifest, trusted);
        assertFalse(result.valid);
        return result.reason;
    }

    /**
     * Classifies a service-worker request against the GAME scope.
     */
    private static WorkerRequestDecision worker(String url, String method) {
        return AndroidReleaseBootstrap.classifyWorkerRequest(GAME, url, method);
    }

    /**
     * Returns only the reason text of the compatibility result.
     */
    private static String evaluate(Requirement requirement, Environment environment) {
        return WebReleaseCompatibility.evaluate(requirement, environment).reason;
    }
}
