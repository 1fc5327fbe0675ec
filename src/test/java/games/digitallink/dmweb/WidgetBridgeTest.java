/*
 * Drives GameActivity under Robolectric and tests the JavaScript interface it registers as
 * "AndroidWidget" and the WebViewClient it installs. Each test starts from startGame, which
 * launches the activity, taps start, reads the WebView, bridge and client back from the shadow,
 * and waits for the first load. Tests call bridge methods directly and check the results through
 * stored widget state, the shadow widget host, toasts, the soft keyboard, and the URLs and scripts
 * the shadow WebView recorded. Request routing is checked by passing hand-built requests to
 * shouldInterceptRequest and comparing response bodies with the APK assets.
 */
package games.digitallink.dmweb;

import static games.digitallink.dmweb.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetSession;
import games.digitallink.dmweb.widget.WidgetSnapshot;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ShadowServiceWorkerController;

/** The JS bridge and request routing, through the WebView, clients and bridge GameActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
    /**
     * Origin the routing tests treat as the remote root: requests to another host, or to this host
     * on port 8443, get a null response.
     */
    private static final String ORIGIN = "https://webapp.example";
    private GameActivity activity;
    private WebView webView;
    private WidgetBridge bridge;
    private WebViewClient client;

    @Before
    public void startGame() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("games.digitallink.dmweb", GameActivity.class.getName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the start button is clicked.
        activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        // The WebView's interface and client are read only after this click, so they reflect the
        // state once the game has started.
        activity.findViewById(R.id.start_game_button).performClick();
        webView = activity.findViewById(R.id.game_webview);
        // The cast fails if anything other than a WidgetBridge is registered under this JavaScript
        // name.
        bridge = (WidgetBridge) shadowOf(webView).getJavascriptInterface("AndroidWidget");
        client = shadowOf(webView).getWebViewClient();
        // Whatever the preflight decides, it ends in a load; wait for it so it cannot race the test.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @Test
    public void publishStateAndSessionReachSnapshotSessionAndWidget() {
        // The session is not necessarily stored at once, so the test polls WidgetSession until it
        // reports valid.
        bridge.publishSession("{\"token\":\"tok\",\"deviceId\":\"seed-device-1\",\"petId\":5}");
        await(() -> WidgetSession.load(activity).isValid());
        // The installation identity (made by the preflight) wins over the page's device id.
        assertEquals(bridge.getDeviceId(""), WidgetSession.load(activity).deviceId);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Binding id 41 to the provider gives the shadow host a widget whose view stays null until
        // something draws it.
        widgets.bindAppWidgetId(41, new ComponentName(activity, DmWebWidgetProvider.class));
        assertNull(widgets.getViewFor(41));
        // An authenticated state both stores the name in WidgetSnapshot and draws widget 41; the
        // await waits for that drawing.
        bridge.publishState("{\"authenticated\":true,\"name\":\"Gabumon\"}");
        await(() -> widgets.getViewFor(41) != null);
        assertEquals("Gabumon", WidgetSnapshot.load(activity).name);
        assertTrue(WidgetSession.load(activity).isValid());

        // A signed-out state clears the widget session.
        bridge.publishState("{\"authenticated\":false,\"name\":\"Gabumon\"}");
        await(() -> !WidgetSession.load(activity).isValid());
    }

    @Test
    public void bridgeQueriesAndRequests() throws Exception {
        String deviceId = bridge.getDeviceId("seed-device-2");
        // Once an id exists, the seed argument does not change it: different seeds return the same
        // id, and so does an empty seed.
        assertEquals(deviceId, bridge.getDeviceId("another-seed-3"));
        PackageInfo webViewPackage = new PackageInfo();
        // webViewMajor is taken from this name: "121.0.6167.71" gives 121.
        webViewPackage.versionName = "121.0.6167.71";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        JSONObject contract = new JSONObject(bridge.getRuntimeContract());
        // Version code 22 reappears later in "client=android-shell-22" and in the packaged client
        // value that starts with "22-".
        assertEquals(22, contract.getInt("shellVersionCode"));
        assertEquals(121, contract.getInt("webViewMajor"));
        assertEquals(1, contract.getInt("widgetSchemaVersion"));
        assertEquals(deviceId, contract.getString("cohortSeed"));
        JSONArray capabilities = contract.getJSONArray("capabilities");
        assertEquals(3, capabilities.length());
        assertTrue(WebReleaseCompatibility.CAPABILITIES.contains(capabilities.getString(2)));

        // Pin request: the launcher places the widget and the success broadcast configures it.
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        ComponentName provider = new ComponentName(activity, DmWebWidgetProvider.class);
        // With pin support on, requestAddWidget follows the shadow's pin path, which places a
        // widget and sends the success broadcast.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        assertFalse(bridge.hasWidget());
        bridge.requestAddWidget();
        // Runs the posted pin and broadcast work before the widget ids are counted.
        idle();
        assertEquals(1, manager.getAppWidgetIds(provider).length);
        assertTrue(bridge.hasWidget());
        // Only one configured widget: a second request is refused with a toast.
        bridge.requestAddWidget();
        idle();
        assertEquals(1, manager.getAppWidgetIds(provider).length);
        assertEquals(activity.getString(R.string.widget_single_instance),
            ShadowToast.getTextOfLatestToast());

        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown after a delay: it is still hidden right after the call and visible
        // once 60 ms of looper time have passed.
        bridge.requestSoftKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void releaseReportsHandOffOrSwitchToPackagedClient() {
        // A 64-character lowercase hex value, built by repeating 16 characters four times.
        String hash = "0123456789abcdef".repeat(4);
        // Outside the remote root the handoff is ignored: no health check is armed.
        bridge.reportVerifiedWebReleaseActive(hash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
            .contains("dmwebRuntimeReady"));
        // The bootstrap hands over to the remote root.
        webView.loadUrl(ORIGIN + "/?client=android-shell-22");
        // Under the remote root, the same hash in upper case still arms nothing; only the
        // lowercase form starts the check.
        bridge.reportVerifiedWebReleaseActive(hash.toUpperCase());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
            .contains("dmwebRuntimeReady"));
        // The lowercase hash under the remote root arms the health check, and within 26 seconds
        // the WebView evaluates script that mentions dmwebRuntimeReady.
        bridge.reportVerifiedWebReleaseActive(hash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("dmwebRuntimeReady"));

        bridge.reportIncompatibleRelease("boot-failed");
        idle();
        Uri packaged = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/__android__/index.html", packaged.getPath());
        assertTrue(packaged.getQueryParameter("client").startsWith("22-"));
    }

    @Test
    public void requestRoutingServesPinnedUpdaterAndPackagedAllowlist() throws Exception {
        String bootstrap = ORIGIN + "/__android_release_bootstrap__/";
        // The bootstrap page comes from the APK asset with no-store and the apk-pinned header, not
        // from the network.
        WebResourceResponse document = client.shouldInterceptRequest(webView, get(bootstrap));
        assertEquals(200, document.getStatusCode());
        assertEquals("text/html", document.getMimeType());
        assertEquals("no-store", document.getResponseHeaders().get("Cache-Control"));
        assertEquals("apk-pinned", document.getResponseHeaders().get("X-DMWeb-Android-Updater"));
        assertEquals(asset("android-release-bootstrap/bootstrap.html"), read(document.getData()));
        // push-sw.js at the origin root is served from the bootstrap assets, and
        // Service-Worker-Allowed "/" lets it control the whole origin.
        WebResourceResponse worker = client.shouldInterceptRequest(webView, get(ORIGIN + "/push-sw.js"));
        assertEquals(200, worker.getStatusCode());
        assertEquals("text/javascript", worker.getMimeType());
        assertEquals("/", worker.getResponseHeaders().get("Service-Worker-Allowed"));
        assertEquals(asset("android-release-bootstrap/push-sw.js"), read(worker.getData()));
        // A POST to either pinned path gets 405 with the apk-pinned-blocked marker instead of the
        // asset.
        for (String path : new String[] {bootstrap, bootstrap + "push-sw.js"}) {
            WebResourceResponse blocked = client.shouldInterceptRequest(webView, request(path, "POST"));
            assertEquals(405, blocked.getStatusCode());
            assertEquals("apk-pinned-blocked",
                blocked.getResponseHeaders().get("X-DMWeb-Android-Updater"));
        }
        // A null response leaves the request to the WebView's normal network loading.
        assertNull(client.shouldInterceptRequest(webView, get("https://other.example/push-sw.js")));
        // Remote mode: packaged files are not served.
        assertNull(client.shouldInterceptRequest(webView, get(ORIGIN + "/__android__/index.html")));

        // After switching to the packaged client, the packaged files that were refused above are
        // served.
        bridge.reportIncompatibleRelease("boot-failed");
        idle();
        assertServed(client.shouldInterceptRequest(webView,
            get(ORIGIN + "/__android__/index.html?client=22-1")), "text/html", "index.html");
        assertServed(client.shouldInterceptRequest(webView,
            get(ORIGIN + "/canonical-battle-skills.json")), "application/json",
            "canonical-battle-skills.json");
        // Every path listed in the client manifest must be served, with the MIME type
        // PackagedClientPathHandler derives from the path.
        JSONArray files = new JSONObject(asset("android-client-manifest.json")).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String path = files.getJSONObject(i).getString("path");
            assertServed(client.shouldInterceptRequest(webView, get(ORIGIN + "/" + path)),
                PackagedClientPathHandler.mimeType(path), path);
        }
        // The service worker client GameActivity installs routes the same way.
        String first = files.getJSONObject(0).getString("path");
        // The standin shadow exposes the ServiceWorkerClient the activity set as the field client,
        // so it can be called directly.
        assertServed(((ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance())
            .client.shouldInterceptRequest(get(ORIGIN + "/" + first)),
            PackagedClientPathHandler.mimeType(first), first);
        // Unlisted files, the handler's own script, dot-dot paths and the root index all stay null
        // even in packaged mode.
        for (String other : new String[] {"/assets/unlisted.js", "/__android__/packaged-client.js",
                "/__android__/../index.html", "/index.html", "/assets/../index.html"}) {
            assertNull(other, client.shouldInterceptRequest(webView, get(ORIGIN + other)));
        }
        // Same host and path but port 8443: the origin check includes the port.
        assertNull(client.shouldInterceptRequest(webView,
            get("https://webapp.example:8443/__android__/index.html")));
    }

    /**
     * Fails with the asset name if the response is missing, then compares the MIME type and the
     * full body with the asset text.
     */
    private void assertServed(WebResourceResponse response, String mimeType, String asset)
            throws Exception {
        assertNotNull(asset, response);
        assertEquals(mimeType, response.getMimeType());
        assertEquals(asset(asset), read(response.getData()));
    }

    private String asset(String path) throws Exception {
        return read(activity.getAssets().open(path));
    }

    private static String read(InputStream stream) throws Exception {
        // try-with-resources on an existing variable closes the stream even if the read throws.
        try (stream) {
            // The read is capped at 1 << 20 = 1,048,576 bytes.
            return StreamReader.readUtf8(stream, 1 << 20);
        }
    }

    private static WebResourceRequest get(String url) {
        return request(url, "GET");
    }

    private static WebResourceRequest request(String url, String method) {
        // A minimal request in which only the URL and method vary: not main frame, no redirect, no
        // gesture, no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Runs the main-looper tasks that are due now without moving the clock; delayed work needs
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
