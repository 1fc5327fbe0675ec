/*
 * Hosts a web game in one WebView inside a full-screen shell and chooses which client build it
 * loads. Each load runs a background preflight. Its decision leads to one of three builds: the
 * remote release through an APK-pinned bootstrap page, a cache-only copy of the active release, or
 * a packaged client served from the app by request interception. Load errors, HTTP recovery
 * decisions, bridge reports and a delayed readiness probe all end in activatePackagedFallback. The
 * packaged-mode flags are shared by these paths and by the interceptors, and a generation counter
 * drops stale preflight results. The activity also feeds widget state, connectivity and
 * picture-in-picture requests between page and native code.
 */
package games.digitallink.dmweb;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.ads.MobileAds;

import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetInstanceRegistry;
import games.digitallink.dmweb.widget.WidgetPresenceScheduler;
import games.digitallink.dmweb.widget.WidgetSnapshot;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GameActivity extends ComponentActivity {
    private static final String TAG = "DmWebActivity";
    /**
     * When this extra is true on the launching intent or a later one, a widget pin request runs at
     * once, in both onCreate and onNewIntent.
     */
    public static final String EXTRA_PIN_WIDGET = "pin_widget";
    static final String EXTRA_SHOW_UPDATE_BANNER = "show_update_banner";
    static final String EXTRA_FORCE_START_SCREEN = "force_start_screen";
    /**
     * Read only when the WebView is first created; true switches that WebView to a software layer
     * for its whole lifetime.
     */
    private static final String EXTRA_SOFTWARE_RENDERING = "software_rendering";

    private static final String STATE_WEBVIEW = "webview_state";
    /**
     * Saved so that a recreated activity can restore a packaged-client page instead of running a
     * fresh preflight.
     */
    private static final String STATE_PACKAGED_FALLBACK = "packaged_fallback_active";
    /**
     * When this key is missing from a saved bundle, onCreate falls back to the restored
     * packaged-fallback value.
     */
    private static final String STATE_PACKAGED_ASSET_INTERCEPTION =
        "packaged_asset_interception_active";
    /**
     * Static and single-threaded, so preflight checks from every instance run off the UI thread
     * one after another. Results are posted back with runOnUiThread.
     */
    private static final ExecutorService RELEASE_PREFLIGHT_EXECUTOR =
        Executors.newSingleThreadExecutor();

    private FrameLayout engineContainer;
    private WebView webView;
    private View startScreen;
    private ProgressBar progress;
    private TextView loadError;
    /**
     * Assigned in configureWebView before any interceptor or the picture-in-picture bridge reads
     * it.
     */
    private Uri gameOrigin;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback connectivityCallback;
    private ApkUpdateManager updateManager;
    private Button addWidgetButton;
    private AndroidReleaseBootstrap androidReleaseBootstrap;
    private PackagedClientPathHandler packagedEntrypoint;
    private PackagedClientPathHandler packagedBundles;
    /**
     * Holds the saved WebView state from onCreate until startWebGame consumes it once and clears
     * it.
     */
    private Bundle pendingWebState;
    /**
     * Volatile because the WebView and service worker interceptors read these flags off the UI
     * thread, while the UI thread writes them.
     */
    private volatile boolean packagedFallbackActive;
    private volatile boolean packagedAssetInterceptionActive;
    /**
     * Lets onReceivedError fall back automatically only once per load. A second main-frame error
     * after the fallback shows the network error text instead.
     */
    private boolean packagedFallbackUsed;
    /**
     * Set by the main-frame error callbacks and cleared on each page start or reload. While set,
     * onPageFinished injects no scripts into the failed page.
     */
    private boolean mainFrameFailed;
    /**
     * Set before entering picture-in-picture so that the onPause triggered by that transition does
     * not pause the WebView.
     */
    private boolean pictureInPictureRequested;
    /**
     * The exact bootstrap URL just loaded. onPageStarted uses it to tell the expected bootstrap
     * document apart from other navigations into the updater namespace.
     */
    private Uri pendingPinnedBootstrapUri;
    /**
     * Bumped by each loadGame, by each packaged fallback switch and by onDestroy. A preflight
     * result applies only while its captured value still matches.
     */
    private int releasePreflightGeneration;
    private final RemoteRuntimeHealthCheck remoteRuntimeHealthCheck =
        new RemoteRuntimeHealthCheck();
    private final RemoteHttpRecoveryPolicy remoteHttpRecoveryPolicy =
        new RemoteHttpRecoveryPolicy();
    /**
     * Kept with pendingRemoteHealthView so that cancelRemoteRuntimeHealthCheck can remove the
     * posted runnable from the view it was posted to.
     */
    private Runnable pendingRemoteHealthRunnable;
    private WebView pendingRemoteHealthView;
    private static final String PIP_BRIDGE_NAME = "AndroidPictureInPicture";
    /**
     * Delay after a remote root page starts before the readiness probe runs in the page.
     */
    private static final long REMOTE_RUNTIME_HEALTH_TIMEOUT_MS = 25_000L;
    /**
     * The service worker client is process-wide. This records which activity installed the current
     * one, so onDestroy clears it only for its own instance.
     */
    private static GameActivity serviceWorkerClientOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bar colours are set before edge-to-edge mode so the system areas stay black behind the
        // padded content.
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        getWindow().setNavigationBarColor(android.graphics.Color.BLACK);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The layout must be set before applySystemBarInsets and the findViewById calls below,
        // which all look up views in it.
        setContentView(R.layout.activity_game);
        applySystemBarInsets();

        engineContainer = findViewById(R.id.game_engine_container);
        startScreen = findViewById(R.id.start_screen);
        progress = findViewById(R.id.loading_progress);
        loadError = findViewById(R.id.load_error);
        updateManager = new ApkUpdateManager(this);
        // Update checking starts on every creation, before the game or start screen is chosen.
        updateManager.checkForUpdates();
        WidgetPresenceScheduler.schedule(this);
        Button startButton = findViewById(R.id.start_game_button);
        addWidgetButton = findViewById(R.id.add_widget_button);
        addWidgetButton.setOnClickListener(view -> requestWidgetPin());
        // A widget configuration launch carries the widget id. Registering it before
        // updateAddWidgetButton makes the button show the widget as added straight away.
        registerWidgetFromIntent(getIntent());
        updateAddWidgetButton();
        if (getIntent().getBooleanExtra(EXTRA_PIN_WIDGET, false)) {
            requestWidgetPin();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback before re-dispatching makes the dispatcher skip it
                    // and apply the default back handling; it is enabled again for the next back.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        startButton.setOnClickListener(view -> startWebGame());
        // A tap on the error text restarts in one of two ways. After the renderer died and webView
        // was nulled, startWebGame builds a new WebView. Otherwise the flags are cleared and a
        // fresh preflight runs, which also allows one more automatic packaged fallback.
        loadError.setOnClickListener(view -> {
            if (webView == null) {
                startWebGame();
            } else {
                packagedFallbackUsed = false;
                packagedFallbackActive = false;
                packagedAssetInterceptionActive = false;
                mainFrameFailed = false;
                loadGame();
            }
        });

        pendingWebState = savedInstanceState == null
            ? null
            : savedInstanceState.getBundle(STATE_WEBVIEW);
        // Without a saved bundle both packaged flags start false, so the first load always goes
        // through the preflight.
        packagedFallbackActive = savedInstanceState != null
            && savedInstanceState.getBoolean(STATE_PACKAGED_FALLBACK, false);
        packagedAssetInterceptionActive = savedInstanceState != null
            && savedInstanceState.getBoolean(
                STATE_PACKAGED_ASSET_INTERCEPTION,
                packagedFallbackActive
            );
        // A restored packaged client has already used its fallback.
        packagedFallbackUsed = packagedFallbackActive;

        // Saved WebView state, or a widget snapshot that reports a signed-in user, skips the start
        // screen and loads the game straight away.
        if (pendingWebState != null || WidgetSnapshot.load(this).authenticated) {
            startWebGame();
        } else {
            showStartScreen();
        }
    }

    /**
     * Edge-to-edge content with the system bars and display cutout turned into padding on the root
     * view. The listener runs again whenever insets change, including after picture-in-picture
     * switches.
     */
    private void applySystemBarInsets() {
        View root = findViewById(R.id.game_root);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), root);
        // The full-screen DMWeb shell owns a black chrome area. Do not make
        // Android restyle those regions from a dynamic/light system theme.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        // Keep the game fullscreen, but shrink the WebView content so the
        // mobile HUD is not hidden behind the status bar, camera cutout or
        // gesture navigation area.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safeInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
            );
            view.setPadding(
                safeInsets.left,
                safeInsets.top,
                safeInsets.right,
                safeInsets.bottom
            );
            // The insets are returned unconsumed so that child views can still see them.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because buildGameUrl reads the invitation and widget target from
        // getIntent during the reload.
        setIntent(intent);
        registerWidgetFromIntent(intent);
        updateAddWidgetButton();
        if (intent.getBooleanExtra(EXTRA_PIN_WIDGET, false)) {
            requestWidgetPin();
        }
        if (webView != null
            && (getBattleInvitationId(intent) > 0
                || !getWidgetTarget(intent).isBlank())) {
            loadGame();
        }
    }

    private void showStartScreen() {
        progress.setVisibility(View.GONE);
        loadError.setVisibility(View.GONE);
        startScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the start screen and builds the WebView on first use, or after a renderer crash. Saved
     * state is restored only when the packaged client was active and restoreState succeeds.
     * Otherwise the saved state is thrown away and loadGame runs a new preflight.
     */
    private void startWebGame() {
        startScreen.setVisibility(View.GONE);
        loadError.setVisibility(View.GONE);
        if (webView == null) {
            webView = new WebView(this);
            webView.setId(R.id.game_webview);
            webView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            webView.setBackgroundColor(android.graphics.Color.BLACK);
            webView.setFocusableInTouchMode(true);
            engineContainer.addView(webView);
            // The layer type is chosen before configureWebView and before any page loads, so it
            // holds for the whole lifetime of this WebView.
            if (getIntent().getBooleanExtra(EXTRA_SOFTWARE_RENDERING, false)) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            configureWebView();
        }

        if (!packagedFallbackActive || pendingWebState == null
            || webView.restoreState(pendingWebState) == null) {
            pendingWebState = null;
            loadGame();
        } else {
            pendingWebState = null;
        }
    }

    /**
     * Runs RemoteReleasePreflight on the shared executor, then applies ReleaseLaunchPolicy's
     * decision on the UI thread. It resets every packaged flag and the HTTP recovery state first,
     * so each call starts from remote mode. It does nothing when no WebView exists.
     */
    private void loadGame() {
        if (webView == null) {
            return;
        }
        cancelRemoteRuntimeHealthCheck();
        remoteHttpRecoveryPolicy.reset();
        packagedFallbackActive = false;
        packagedAssetInterceptionActive = false;
        packagedFallbackUsed = false;
        loadError.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // The generation is captured here. If the user taps reload twice, only the result for the
        // second preflight passes the check below.
        final int generation = ++releasePreflightGeneration;
        RELEASE_PREFLIGHT_EXECUTOR.execute(() -> {
            WebReleaseCompatibility.Result result =
                RemoteReleasePreflight.check(
                    getApplicationContext(),
                    "https://webapp.example/"
                );
            runOnUiThread(() -> {
                // Drops results from a superseded load and results that arrive after the WebView
                // was destroyed, for example after a renderer crash or onDestroy.
                if (generation != releasePreflightGeneration || webView == null) {
                    return;
                }
                ReleaseLaunchPolicy.Decision decision =
                    ReleaseLaunchPolicy.decide(result);
                switch (decision.destination) {
                    case REMOTE_BOOTSTRAP:
                        loadRemoteRelease();
                        break;
                    case CACHED_ACTIVE_RELEASE:
                        loadCachedActiveRelease(decision.detail);
                        break;
                    case PACKAGED_FALLBACK:
                        // The reason string joins the policy's reason and detail, giving a log
                        // entry such as preflight-<reason>-<detail>.
                        activatePackagedFallback(
                            "preflight-" + decision.reason + "-" + decision.detail);
                        break;
                    default:
                        break;
                }
            });
        });
    }

    /**
     * Loads the remote game root with the normal cache mode. Invitation and widget-target
     * parameters go onto the client URL, and the load passes through the pinned bootstrap rather
     * than going straight to the network page.
     */
    private void loadRemoteRelease() {
        if (webView == null) {
            return;
        }
        cancelRemoteRuntimeHealthCheck();
        packagedFallbackActive = false;
        packagedAssetInterceptionActive = false;
        packagedFallbackUsed = false;
        mainFrameFailed = false;
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        loadPinnedReleaseBootstrap(Uri.parse(buildGameUrl(remoteGameUri())));
    }

    /**
     * Loads the remote root with the extra dmwebCachedActive=1 parameter. The reason is only
     * logged.
     */
    private void loadCachedActiveRelease(String reason) {
        if (webView == null) {
            return;
        }
        cancelRemoteRuntimeHealthCheck();
        Log.w(TAG, "Remote release not booted; trying verified cached release: " + reason);
        packagedFallbackActive = false;
        packagedAssetInterceptionActive = false;
        packagedFallbackUsed = false;
        mainFrameFailed = false;
        // Serve the most recent release from the WebView cache only.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        loadPinnedReleaseBootstrap(Uri.parse(buildGameUrl(cachedActiveReleaseUri())));
    }

    /**
     * Loads the bootstrap page that AndroidReleaseBootstrap derives from the given remote target.
     * It falls back to the packaged client in three cases: no bootstrap is configured, the target
     * is not the root of the game origin, or the pinned HTML is blank or throws.
     */
    private void loadPinnedReleaseBootstrap(Uri fallbackRemote) {
        if (webView == null) {
            return;
        }
        if (androidReleaseBootstrap == null) {
            activatePackagedFallback("pinned-bootstrap-not-configured");
            return;
        }
        if (!isTrustedGameUri(fallbackRemote) || !isRemoteGameRootUri(fallbackRemote)) {
            activatePackagedFallback("invalid-pinned-bootstrap-target");
            return;
        }
        try {
            if (androidReleaseBootstrap.loadPinnedHtml().isBlank()) {
                throw new IllegalStateException("Pinned bootstrap HTML is empty");
            }
            Uri bootstrapUri =
                androidReleaseBootstrap.bootstrapUri(fallbackRemote);
            // Recorded before loadUrl so that onPageStarted, which can run right after, recognises
            // this URL as the expected bootstrap document.
            pendingPinnedBootstrapUri = bootstrapUri;
            webView.loadUrl(bootstrapUri.toString());
        } catch (Exception error) {
            pendingPinnedBootstrapUri = null;
            Log.e(TAG, "Unable to load APK-pinned release bootstrap", error);
            activatePackagedFallback("pinned-bootstrap-unavailable");
        }
    }

    /**
     * Switches to the packaged client served by the interceptors and loads it with the current
     * invitation and widget-target parameters. A call made while both packaged flags are already
     * set only cancels the pending work. It does not reload, so repeated failures inside the
     * packaged client cannot loop.
     */
    private void activatePackagedFallback(String reason) {
        if (webView == null) {
            return;
        }
        cancelRemoteRuntimeHealthCheck();
        remoteHttpRecoveryPolicy.reset();
        pendingPinnedBootstrapUri = null;
        if (packagedFallbackActive && packagedAssetInterceptionActive) {
            return;
        }
        // Invalidates any preflight still in flight, so that its result cannot take the WebView
        // away from the packaged client later.
        releasePreflightGeneration++;
        Log.w(TAG, "Remote web release blocked; using packaged client: " + reason);
        // packagedFallbackActive must be set before buildGameUrl below, because gameEntryUri reads
        // it to choose the packaged client URL.
        packagedFallbackActive = true;
        packagedAssetInterceptionActive = true;
        packagedFallbackUsed = true;
        mainFrameFailed = false;
        loadError.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(buildGameUrl());
    }

    /**
     * Wires the bootstrap and packaged-client routers into both the service worker client and the
     * WebView client, so page requests and service worker requests resolve the same way. It also
     * sets up settings, cookies, the widget and picture-in-picture bridges, and the chrome and
     * navigation callbacks.
     */
    private void configureWebView() {
        gameOrigin = Uri.parse("https://webapp.example/");
        androidReleaseBootstrap = new AndroidReleaseBootstrap(
            getApplicationContext(),
            gameOrigin
        );
        packagedEntrypoint = PackagedClientPathHandler.entrypoint(getApplicationContext());
        packagedBundles = PackagedClientPathHandler.bundles(getApplicationContext());
        // Ownership is taken before the process-wide client is replaced, so that onDestroy of an
        // older activity does not clear this one.
        serviceWorkerClientOwner = this;
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // The bootstrap router is asked first. The packaged router is asked only when it
                // returns null, and it uses the interception flag as it stands at request time.
                WebResourceResponse nativeResponse = androidReleaseBootstrap.route(
                    request.getUrl(),
                    request.getMethod()
                );
                if (nativeResponse != null) {
                    return nativeResponse;
                }
                return PackagedClientPathHandler.route(
                    packagedAssetInterceptionActive,
                    gameOrigin,
                    request.getUrl(),
                    packagedEntrypoint,
                    packagedBundles
                );
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The shell version, widget version and capability list are appended to the default user
        // agent, so the server can tell this shell apart from an ordinary browser.
        settings.setUserAgentString(settings.getUserAgentString()
            + " DMWebAndroid/22 DMWebWidget/1 DMWebCaps/"
            + String.join(",", WebReleaseCompatibility.CAPABILITIES));

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // JavaScript interface methods run off the UI thread, so every callback re-posts its work
        // with runOnUiThread before touching views or WebView state. The page reaches these
        // callbacks as AndroidWidget.
        webView.addJavascriptInterface(new WidgetBridge(
            getApplicationContext(),
            () -> runOnUiThread(this::requestWidgetPin),
            () -> runOnUiThread(this::requestSoftKeyboard),
            failureReason -> runOnUiThread(() ->
                activatePackagedFallback("release-boot-" + failureReason)),
            releaseHash -> runOnUiThread(() ->
                activateVerifiedWebRelease(releaseHash))
        ), "AndroidWidget");
        registerPictureInPictureBridge();
        // Registers this WebView with MobileAds so that ads inside the page can work with the ads
        // library.
        MobileAds.registerWebView(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // Hidden from 100 up. Any lower value shows the bar again, including during a new
                // navigation.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d(TAG, "console " + message.messageLevel() + " "
                    + message.sourceId() + ":" + message.lineNumber()
                    + " " + message.message());
                // Returning true marks the message as handled after it has been written to the
                // log.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClientCompat() {
            // This is the same routing as the service worker client. When neither router answers,
            // the default behaviour lets the network or cache serve the request.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                WebResourceResponse nativeResponse = androidReleaseBootstrap.route(
                    request.getUrl(),
                    request.getMethod()
                );
                if (nativeResponse != null) {
                    return nativeResponse;
                }
                WebResourceResponse packaged = PackagedClientPathHandler.route(
                    packagedAssetInterceptionActive,
                    gameOrigin,
                    request.getUrl(),
                    packagedEntrypoint,
                    packagedBundles
                );
                return packaged != null
                    ? packaged
                    : super.shouldInterceptRequest(view, request);
            }

            // Older WebViews call this URL-only overload, which has no method, so every request is
            // routed as a GET.
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                String url
            ) {
                WebResourceResponse nativeResponse = androidReleaseBootstrap.route(
                    Uri.parse(url),
                    "GET"
                );
                if (nativeResponse != null) {
                    return nativeResponse;
                }
                WebResourceResponse packaged = PackagedClientPathHandler.route(
                    packagedAssetInterceptionActive,
                    gameOrigin,
                    Uri.parse(url),
                    packagedEntrypoint,
                    packagedBundles
                );
                return packaged != null
                    ? packaged
                    : super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mainFrameFailed = false;
                loadError.setVisibility(View.GONE);
                // String.valueOf turns a null url into the text "null", so Uri.parse never
                // receives null.
                Uri pageUri = Uri.parse(String.valueOf(url));
                boolean isPinnedBootstrapDocument =
                    isExpectedPinnedBootstrapDocument(pageUri);
                if (androidReleaseBootstrap.isProtectedUpdaterUri(pageUri)
                    && !isPinnedBootstrapDocument) {
                    Log.e(TAG, "Blocked non-native navigation into the updater namespace");
                    view.stopLoading();
                    activatePackagedFallback("blocked-updater-navigation");
                    return;
                }
                // The pending bootstrap marker is spent either on the bootstrap document itself or
                // on the first same-origin page that follows it.
                if (isPinnedBootstrapDocument
                    || (pendingPinnedBootstrapUri != null
                        && isTrustedGameUri(pageUri))) {
                    pendingPinnedBootstrapUri = null;
                }
                if (isPackagedClientUri(pageUri)) {
                    cancelRemoteRuntimeHealthCheck();
                    packagedAssetInterceptionActive = true;
                } else if (isTrustedGameUri(pageUri) && isRemoteGameRootUri(pageUri)) {
                    packagedAssetInterceptionActive = false;
                    scheduleRemoteRuntimeHealthCheck(view, url);
                } else {
                    cancelRemoteRuntimeHealthCheck();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                Uri destination = request.getUrl();
                if (androidReleaseBootstrap.isProtectedUpdaterUri(destination)) {
                    Log.w(TAG, "Blocked web navigation into the APK updater namespace");
                    activatePackagedFallback("blocked-updater-navigation");
                    return true;
                }
                if (isTrustedGameUri(destination)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, destination));
                } catch (Exception error) {
                    Log.w(TAG, "Unable to open external web navigation", error);
                }
                // true is returned even when no activity could open the link, so the WebView still
                // never shows an external page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri pageUri = Uri.parse(String.valueOf(url));
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                if (!mainFrameFailed && isTrustedGameUri(pageUri)) {
                    loadError.setVisibility(View.GONE);
                    hideWebTapHighlight(view);
                    boolean isGameRoot = isGameRootUri(pageUri);
                    view.evaluateJavascript(
                        androidPageNavigationScript(isGameRoot),
                        null
                    );
                    if (isGameRoot) {
                        view.evaluateJavascript(widgetStateScript(), null);
                        view.evaluateJavascript(
                            "document.documentElement.dataset.dmwebPackagedClient || ''",
                            value -> Log.i(TAG, "Packaged client marker=" + value)
                        );
                    }
                }
            }

            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
            ) {
                if (!request.isForMainFrame()) {
                    return;
                }
                int statusCode = errorResponse.getStatusCode();
                mainFrameFailed = true;
                if (packagedAssetInterceptionActive) {
                    // With interception already active, a packaged fallback would be a no-op, so
                    // the error text is shown to let the user retry by hand.
                    cancelRemoteRuntimeHealthCheck();
                    progress.setVisibility(View.GONE);
                    loadError.setText(R.string.load_error);
                    loadError.setVisibility(View.VISIBLE);
                    return;
                }
                // A 504 whose rollback header equals "packaged-fallback-required"
                // (case-insensitive) is passed to the recovery policy as a packaged-rollback
                // request; any other status or header is a plain HTTP failure.
                boolean packagedRollbackRequired = statusCode == 504
                    && errorResponse.getResponseHeaders() != null
                    && "packaged-fallback-required".equalsIgnoreCase(
                        errorResponse.getResponseHeaders().get(
                            "X-DMWeb-Release-Rollback"
                        )
                    );
                RemoteHttpRecoveryPolicy.Decision recovery =
                    remoteHttpRecoveryPolicy.decide(
                        statusCode,
                        packagedRollbackRequired
                    );
                if (recovery.action == RemoteHttpRecoveryPolicy.Action.RETRY_REMOTE) {
                    retryRemoteReleaseAfterConflict(recovery.retryNumber);
                } else {
                    activatePackagedFallback(
                        "remote-http-" + recovery.reason + "-" + statusCode
                    );
                }
            }

            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceErrorCompat error
            ) {
                if (!request.isForMainFrame()) {
                    return;
                }
                publishConnectionState(false);
                mainFrameFailed = true;
                if (!packagedFallbackUsed) {
                    activatePackagedFallback(
                        "main-frame-error-" + error.getErrorCode());
                    return;
                }
                progress.setVisibility(View.GONE);
                loadError.setText(R.string.load_error_network);
                loadError.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onRenderProcessGone(
                WebView view,
                RenderProcessGoneDetail detail
            ) {
                cancelRemoteRuntimeHealthCheck();
                Log.e(TAG, "WebView renderer exited; didCrash=" + detail.didCrash()
                    + ", priority=" + detail.rendererPriorityAtExit());
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
                webView = null;
                progress.setVisibility(View.GONE);
                loadError.setText(R.string.load_error);
                loadError.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    /**
     * Arms a one-shot probe that runs REMOTE_RUNTIME_HEALTH_TIMEOUT_MS after a remote root page
     * starts. A page that reports ready ends the check. A candidate release that exposes a
     * rollback hook has it called. Any other answer switches to the packaged client. Each step
     * returns early when the generation is stale, the WebView was replaced, interception turned on
     * or the URL changed.
     */
    private void scheduleRemoteRuntimeHealthCheck(WebView view, String url) {
        cancelRemoteRuntimeHealthCheck();
        // The generation comes from RemoteRuntimeHealthCheck, so a later start or cancel makes
        // both this runnable and its JavaScript callback return early.
        final long generation = remoteRuntimeHealthCheck.start();
        Runnable check = () -> {
            if (!remoteRuntimeHealthCheck.isCurrent(generation)) {
                return;
            }
            if (webView != view
                || packagedAssetInterceptionActive
                || !String.valueOf(view.getUrl()).equals(url)) {
                cancelRemoteRuntimeHealthCheck();
                return;
            }
            view.evaluateJavascript(
                "(() => {\n"
                    + "  if (document.documentElement.dataset.dmwebRuntimeReady === 'true') {\n"
                    + "    return 'ready';\n"
                    + "  }\n"
                    + "  if (globalThis.__dmwebReleaseContext?.role === 'candidate'\n"
                    + "          && typeof globalThis.__dmwebReleaseRollback === 'function') {\n"
                    + "    globalThis.__dmwebReleaseRollback();\n"
                    + "    return 'candidate-rollback';\n"
                    + "  }\n"
                    + "  return 'fallback';\n"
                    + "})()\n",
                result -> {
                    // The generation is checked again because the page script runs asynchronously.
                    // A new page or a cancel can happen between posting the script and receiving
                    // its answer.
                    if (!remoteRuntimeHealthCheck.isCurrent(generation)) {
                        return;
                    }
                    if (webView != view
                        || !String.valueOf(view.getUrl()).equals(url)) {
                        cancelRemoteRuntimeHealthCheck();
                        return;
                    }
                    // evaluateJavascript hands back the result as JSON, so the string ready
                    // arrives with its quotes as "ready".
                    if ("\"ready\"".equalsIgnoreCase(String.valueOf(result))) {
                        cancelRemoteRuntimeHealthCheck();
                        return;
                    }
                    // In this case the page itself performs the rollback. The shell only stops
                    // probing and does not load the packaged client.
                    if ("\"candidate-rollback\"".equalsIgnoreCase(
                        String.valueOf(result)
                    )) {
                        cancelRemoteRuntimeHealthCheck();
                        Log.e(
                            TAG,
                            "Candidate release did not become ready; requested atomic rollback"
                        );
                        return;
                    }
                    Log.e(
                        TAG,
                        "Remote web release did not report runtime readiness; using embedded rollback"
                    );
                    activatePackagedFallback("remote-runtime-timeout");
                }
            );
        };
        pendingRemoteHealthView = view;
        pendingRemoteHealthRunnable = check;
        view.postDelayed(check, REMOTE_RUNTIME_HEALTH_TIMEOUT_MS);
    }

    /**
     * Cancels the generation first, so a runnable that is already running or a pending script
     * callback sees it as stale. Then it removes the posted runnable and forgets the view. It is
     * safe to call when nothing is scheduled.
     */
    private void cancelRemoteRuntimeHealthCheck() {
        remoteRuntimeHealthCheck.cancel();
        if (pendingRemoteHealthView != null && pendingRemoteHealthRunnable != null) {
            pendingRemoteHealthView.removeCallbacks(pendingRemoteHealthRunnable);
        }
        pendingRemoteHealthView = null;
        pendingRemoteHealthRunnable = null;
    }

    /**
     * Reloads the remote root directly, without the pinned bootstrap, with caching off for this
     * navigation. A dmwebReleaseRetry parameter carries the policy's retry number. For retry 1 the
     * URL ends ...client=android-shell-22&dmwebReleaseRetry=1, followed by any invitation or
     * widget-target parameters.
     */
    private void retryRemoteReleaseAfterConflict(int retryNumber) {
        if (webView == null) {
            return;
        }
        cancelRemoteRuntimeHealthCheck();
        Log.w(TAG, "Release state changed during navigation; retrying remote root once");
        packagedFallbackActive = false;
        packagedAssetInterceptionActive = false;
        packagedFallbackUsed = false;
        mainFrameFailed = false;
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        Uri retryUri = remoteGameUri()
            .buildUpon()
            .appendQueryParameter("dmwebReleaseRetry", String.valueOf(retryNumber))
            .build();
        webView.loadUrl(buildGameUrl(retryUri));
    }

    private void activateVerifiedWebRelease(String releaseHash) {
        // The hash must be exactly 64 lowercase hex characters. A null hash becomes "null" through
        // String.valueOf and is rejected.
        if (webView == null
            || !String.valueOf(releaseHash).matches("^[a-f0-9]{64}$")
        ) {
            Log.w(TAG, "Ignoring invalid verified web release handoff");
            return;
        }
        // The handoff is accepted only while the WebView shows the root of the game origin. The
        // query string does not matter, so cached and retry URLs still qualify.
        Uri currentUri = Uri.parse(String.valueOf(webView.getUrl()));
        if (!isTrustedGameUri(currentUri) || !isRemoteGameRootUri(currentUri)) {
            Log.w(TAG, "Ignoring verified web release handoff outside the game root");
            return;
        }

        Log.i(TAG, "Verified web release now owns the runtime: "
            + releaseHash.substring(0, 12));
        packagedFallbackActive = false;
        packagedAssetInterceptionActive = false;
        packagedFallbackUsed = false;
        mainFrameFailed = false;
        remoteHttpRecoveryPolicy.reset();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The readiness probe is re-armed for the current URL, so a verified release must still
        // report readiness within the timeout.
        scheduleRemoteRuntimeHealthCheck(webView, String.valueOf(webView.getUrl()));
    }

    /**
     * Focus is requested first, and the keyboard is asked for 50 ms later, after the WebView has
     * had time to take focus. The delayed step checks webView again because the WebView can be
     * destroyed in between.
     */
    private void requestSoftKeyboard() {
        if (webView == null) {
            return;
        }
        webView.requestFocus(View.FOCUS_DOWN);
        webView.postDelayed(() -> {
            if (webView == null) {
                return;
            }
            InputMethodManager manager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        }, 50L);
    }

    /** Remove the Android WebView tap flash without changing desktop Chrome. */
    private void hideWebTapHighlight(WebView view) {
        // The style element has a fixed id, and the script adds it only when that id is absent.
        // Running it again on each finished page does not stack duplicate styles.
        view.evaluateJavascript(
            "(() => {\n"
            + "  let style = document.getElementById('dmweb-android-touch-style');\n"
            + "  if (!style) {\n"
            + "    style = document.createElement('style');\n"
            + "    style.id = 'dmweb-android-touch-style';\n"
            + "    style.textContent = `\n"
            + "      * {\n"
            + "        -webkit-tap-highlight-color: rgba(0, 0, 0, 0) !important;\n"
            + "      }\n"
            + "      canvas:focus,\n"
            + "      a:focus,\n"
            + "      button:focus,\n"
            + "      [role=\"button\"]:focus,\n"
            + "      [tabindex]:focus {\n"
            + "        outline: none !important;\n"
            + "        box-shadow: none !important;\n"
            + "      }\n"
            + "    `;\n"
            + "    (document.head || document.documentElement).appendChild(style);\n"
            + "  }\n"
            + "})();\n",
            null
        );
    }

    private boolean isTrustedGameUri(Uri uri) {
        Uri origin = Uri.parse("https://webapp.example/");
        return uri != null
            && origin.getScheme() != null
            && origin.getScheme().equalsIgnoreCase(uri.getScheme())
            && origin.getHost() != null
            && origin.getHost().equalsIgnoreCase(uri.getHost())
            && effectivePort(origin) == effectivePort(uri);
    }

    /**
     * An exact string match against the recorded bootstrap URL, so any change in query or fragment
     * fails it.
     */
    private boolean isExpectedPinnedBootstrapDocument(Uri uri) {
        return pendingPinnedBootstrapUri != null
            && uri != null
            && pendingPinnedBootstrapUri.toString().equals(uri.toString());
    }

    /**
     * Uses gameEntryUri, so the result depends on packagedFallbackActive at the moment of the
     * call.
     */
    private String buildGameUrl() {
        return buildGameUrl(gameEntryUri());
    }

    /**
     * Adds a battleInvite parameter taken from the current intent, or from a pending invitation in
     * the widget snapshot when the intent has none. It also adds a widgetTarget parameter when the
     * intent names an allowed target. The entry URI's own query stays, so both parameters follow
     * client, as in ?client=android-shell-22&battleInvite=42&widgetTarget=battle.
     */
    private String buildGameUrl(Uri entryUri) {
        long battleInvitationId = getBattleInvitationId(getIntent());
        if (battleInvitationId <= 0) {
            WidgetSnapshot widgetSnapshot = WidgetSnapshot.load(this);
            if (widgetSnapshot.battleInvitePending) {
                battleInvitationId = widgetSnapshot.battleInviteId;
            }
        }

        Uri.Builder builder = entryUri.buildUpon();
        if (battleInvitationId > 0) {
            builder.appendQueryParameter(
                "battleInvite",
                String.valueOf(battleInvitationId)
            );
        }
        String widgetTarget = getWidgetTarget(getIntent());
        if (!widgetTarget.isBlank()) {
            builder.appendQueryParameter("widgetTarget", widgetTarget);
        }
        return builder.build().toString();
    }

    /**
     * A missing intent, missing data or missing parameter gives the text "null", which fails to
     * parse and returns 0. Negative values are clamped to 0, so callers treat anything up to 0 as
     * no invitation.
     */
    private long getBattleInvitationId(Intent intent) {
        String raw = intent == null || intent.getData() == null
            ? null
            : intent.getData().getQueryParameter("battleInvite");
        try {
            return Math.max(0L, Long.parseLong(String.valueOf(raw)));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Only the four listed targets pass. Anything else gives an empty string, including a missing
     * value that String.valueOf turns into "null".
     */
    private String getWidgetTarget(Intent intent) {
        String raw = intent == null || intent.getData() == null
            ? ""
            : intent.getData().getQueryParameter("widgetTarget");
        return switch (String.valueOf(raw)) {
            case "storage", "battle", "training", "settings" -> raw;
            default -> "";
        };
    }

    /**
     * An explicit port wins. Otherwise https gives 443 and http gives 80. Any other scheme gives
     * -1, which only matches another URI that also gives -1.
     */
    private int effectivePort(Uri uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    /**
     * True for the remote root path or the packaged client path. The host is not checked, so
     * callers pair this with isTrustedGameUri where the origin matters.
     */
    private boolean isGameRootUri(Uri uri) {
        return isRemoteGameRootUri(uri) || isPackagedClientUri(uri);
    }

    /**
     * Compares paths only, with a missing or blank path treated as "/". Queries and fragments are
     * ignored, which is why retry and cached-active URLs still count as the root.
     */
    private boolean isRemoteGameRootUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null || path.isBlank()) {
            path = "/";
        }
        String remotePath = remoteGameUri().getPath();
        if (remotePath == null || remotePath.isBlank()) {
            remotePath = "/";
        }
        return remotePath.equals(path);
    }

    /**
     * Matches only the fixed packaged entry path, /__android__/index.html. A blank path becomes
     * "/" and so never matches.
     */
    private boolean isPackagedClientUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null || path.isBlank()) {
            path = "/";
        }
        return packagedClientUri().getPath().equals(path);
    }

    private Uri gameEntryUri() {
        return packagedFallbackActive ? packagedClientUri() : remoteGameUri();
    }

    /**
     * Built from the fixed origin with any query and fragment removed, then given the single
     * client parameter that marks this shell version.
     */
    private Uri remoteGameUri() {
        return Uri.parse("https://webapp.example/")
            .buildUpon()
            .clearQuery()
            .appendQueryParameter(
                "client",
                "android-shell-22"
            )
            .fragment(null)
            .build();
    }

    private Uri cachedActiveReleaseUri() {
        return remoteGameUri()
            .buildUpon()
            .appendQueryParameter("dmwebCachedActive", "1")
            .build();
    }

    /**
     * The client parameter includes the package's last-update time, so each installed update gives
     * the packaged entry a new URL.
     */
    private Uri packagedClientUri() {
        return Uri.parse("https://webapp.example/")
            .buildUpon()
            .path("/__android__/index.html")
            .clearQuery()
            .appendQueryParameter(
                "client",
                "22-" + installedPackageTimestamp()
            )
            .fragment(null)
            .build();
    }

    private long installedPackageTimestamp() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {
            // If the package lookup throws, 22 is used, which keeps the client parameter
            // well-formed.
            return 22L;
        }
    }

    /**
     * At the game root the script records history.length in sessionStorage. On other pages it
     * rewires the play link to step back by the difference, for example recorded 3 and now 5 gives
     * history.go(-2). With no usable record it navigates to the quoted entry URL.
     */
    private String androidPageNavigationScript(boolean atGameRoot) {
        // Locale.ROOT keeps String.format from applying locale rules. JSONObject.quote turns the
        // entry URL into a quoted and escaped JavaScript string literal before it is placed into
        // the script.
        return String.format(
            Locale.ROOT,
            """
            (() => {
              document.documentElement.dataset.dmwebAndroidApp = 'true';
              const historyKey = 'dmweb_android_game_history_length';
              if (%s) {
                sessionStorage.setItem(historyKey, String(history.length));
                return;
              }
              const play = document.querySelector('.info-nav-play');
              if (!play) return;
              play.textContent = 'BACK TO THE GAME';
              play.setAttribute('aria-label', 'Back to the game');
              play.addEventListener('click', event => {
                event.preventDefault();
                const gameHistoryLength = Number(sessionStorage.getItem(historyKey) || 0);
                const delta = gameHistoryLength - history.length;
                if (gameHistoryLength > 0 && delta < 0) {
                  history.go(delta);
                } else {
                  location.assign(%s);
                }
              });
            })();
            """,
            atGameRoot ? "true" : "false",
            JSONObject.quote(gameEntryUri().toString())
        );
    }

    /**
     * Returns a script that copies the pet's state into the widget bridge every 500 to 1000 ms.
     * Each value comes from the game canvas's data attributes first, then from the save in
     * localStorage, then from a fixed default. The state JSON is sent through
     * AndroidWidget.publishState only when it has changed since the last send.
     */
    private String widgetStateScript() {
        // Each injection first clears the previous timer, so the repeated injections from
        // onPageFinished leave one loop running. A signed-in, ready game sends a session update
        // and a mobile heartbeat at most every 10 s, skipping the request when the page's own
        // heartbeat ran within 15 s. A 404 marks the device unlinked. The publish function is
        // exposed as __dmwebWidgetSync for onPause and onResume.
        return """
            (() => {
              const publish = () => {
                let saved = {};
                try { saved = JSON.parse(localStorage.getItem('digijs_save_single') || '{}'); } catch (_) {}
                const canvas = document.getElementById('gameCanvas');
                const data = canvas?.dataset || {};
                const profile = saved.spriteProfile || saved.spriteMeta?.spriteProfile || {};
                let animationFrames = [];
                try { animationFrames = JSON.parse(data.widgetAnimationFrames || '[]'); } catch (_) {}
                let fieldGuideEntries = [];
                try { fieldGuideEntries = JSON.parse(data.widgetFieldGuideEntries || '[]'); } catch (_) {}
                let vitalRows = [];
                try { vitalRows = JSON.parse(data.widgetVitalRows || '[]'); } catch (_) {}
                let evolution = {};
                try { evolution = JSON.parse(data.widgetEvolution || '{}'); } catch (_) {}
                const authenticated = Boolean(localStorage.getItem('sod_token'));
                const hasPetState = Boolean(data.rosterId && data.asset && data.petName);
                const gameReady = authenticated
                  && hasPetState
                  && data.widgetReady !== 'false';
                const state = {
                  widgetSchemaVersion: 1,
                  authenticated,
                  gameReady,
                  inAnotherDevice: window.__dmwebInAnotherDevice === true,
                  petId: Number(saved.cloudPetId || saved.id || localStorage.getItem('sod_active_pet_id') || 0),
                  name: data.petName || saved.name || saved.digimonName || 'Digimon',
                  rosterId: data.rosterId || saved.rosterId || saved.rosterSettings?.id || 'dmc-v1',
                  fieldGuideRosterId: data.widgetFieldGuideRosterId
                    || data.rosterId
                    || saved.rosterId
                    || saved.rosterSettings?.id
                    || 'dmc-v1',
                  fieldGuideRosterName: data.widgetFieldGuideRosterName
                    || saved.rosterSettings?.name
                    || data.rosterId
                    || 'Roster',
                  fieldGuideEntries,
                  vitalRows,
                  evolution,
                  asset: data.asset || saved.asset || 'agumon.png',
                  format: data.spriteFormat || saved.format || profile.format || '',
                  canvasWidth: Number(data.canvasWidth || saved.canvasWidth || 96),
                  canvasHeight: Number(data.canvasHeight || saved.canvasHeight || 96),
                  uiScale: Number(data.uiScale || saved.rosterSettings?.settings?.ui?.scale || saved.scale || 1),
                  spriteSize: Number(data.spriteSize || saved.rosterSettings?.settings?.ui?.spriteSize || saved.spriteSize || 16),
                  poopStyle: data.poopStyle || saved.rosterSettings?.settings?.ui?.poopStyle || 'grid',
                  x: Number(data.petX || saved.x || 0),
                  flip: data.petFlip ? data.petFlip === 'true' : !!saved.flip,
                  movementStep: Number(data.movementStep || saved.movementStep || 2),
                  animationFrame: Number(data.animationFrame || saved.currentAnimation?.currentFrameIndex || 0),
                  animationFrames,
                  stage: Number(data.stage || saved.stage || 0),
                  hunger: Number(data.hunger || saved.hunger || 0),
                  strength: Number(data.strength || saved.strength || 0),
                  conditionHearts: Number(data.conditionHearts || saved.conditionHearts || 0),
                  energy: Number(data.energy || saved.energy || 0),
                  maxEnergy: Number(data.maxEnergy || saved.maxEnergy || 20),
                  weight: Number(data.weight || saved.weight || 0),
                  age: Number(data.age || saved.age || 0),
                  effort: Number(data.effort || saved.effort || 0),
                  careScore: Number(data.careScore || saved.careScore || 0),
                  battles: Number(data.battles || saved.battles || 0),
                  wins: Number(data.wins || saved.wins || 0),
                  lightsOn: data.lightsOn ? data.lightsOn === 'true' : saved.lightsOn !== false,
                  sceneLightEffect: data.sceneLightEffect || 'none',
                  isCalling: data.isCalling ? data.isCalling === 'true' : !!saved.isCalling,
                  evolutionReady: data.evolutionReady
                    ? data.evolutionReady === 'true'
                    : !!saved.evolutionReady,
                  battleInvitePending: data.liveInvite === 'true',
                  battleInviteId: Number(data.liveInviteId || 0),
                  battleInviteFrom: data.liveInviteRequester || '',
                  battleInviteDigimon: data.liveInviteDigimon || '',
                  isEvolving: data.isEvolving ? data.isEvolving === 'true' : !!saved.isEvolving,
                  isCleaning: data.isCleaning ? data.isCleaning === 'true' : !!saved.isCleaning,
                  cleaningWaveX: Number(data.cleaningWaveX || saved.cleaningWaveX || 0),
                  isRebirthing: data.isRebirthing
                    ? data.isRebirthing === 'true'
                    : !!saved.isRebirthing,
                  poopDropActive: data.poopDropActive
                    ? data.poopDropActive === 'true'
                    : !!saved.poopDropActive,
                  moodActive: data.widgetMoodActive
                    ? data.widgetMoodActive === 'true'
                    : data.isSleeping === 'true' || data.isSick === 'true',
                  moodVisible: data.widgetMoodVisible
                    ? data.widgetMoodVisible === 'true'
                    : data.isSleeping === 'true' || data.isSick === 'true',
                  moodEmotion: Number(data.widgetMoodEmotion
                    || (data.isSleeping === 'true' ? 7 : data.isSick === 'true' ? 8 : 0)),
                  moodFrame: Number(data.widgetMoodFrame || 0),
                  foodType: data.foodType || saved.foodType || '',
                  currentAction: data.currentAction || saved.currentAction || 'WALKING',
                  isDead: data.isDead ? data.isDead === 'true' : !!saved.isDead,
                  isSick: data.isSick ? data.isSick === 'true' : !!saved.isSick,
                  isSleeping: data.isSleeping ? data.isSleeping === 'true' : !!saved.isSleeping,
                  poopCount: Number(data.poopCount || saved.poopCount || 0),
                  gameplayBackground: data.gameplayBackground || 'assets/rosters/dmc-v1/background.png',
                  frameId: data.frameId || 'common',
                  frameAsset: data.frameAsset || 'assets/common/Frame/mini.png',
                };
                const json = JSON.stringify(state);
                if (json !== window.__dmwebLastWidgetState) {
                  window.__dmwebLastWidgetState = json;
                  AndroidWidget.publishState(json);
                }
                return { authenticated, gameReady };
              };
              const heartbeat = async (state) => {
                if (!state.authenticated || !state.gameReady) return;
                let deviceId = localStorage.getItem('sod_device_id') || '';
                try {
                  deviceId = AndroidWidget.getDeviceId(deviceId) || deviceId;
                  if (deviceId) localStorage.setItem('sod_device_id', deviceId);
                } catch (_) {}
                if (!deviceId) {
                  deviceId = `dmweb-${crypto.randomUUID?.() || `${Date.now()}-${Math.random().toString(36).slice(2)}`}`;
                  localStorage.setItem('sod_device_id', deviceId);
                }
                const token = localStorage.getItem('sod_token') || '';
                const petId = Number(
                  JSON.parse(localStorage.getItem('digijs_save_single') || '{}')?.cloudPetId
                  || localStorage.getItem('sod_active_pet_id')
                  || 0
                );
                if (!petId || !token) return;
                AndroidWidget.publishSession(JSON.stringify({
                  token,
                  deviceId,
                  petId
                }));
                const lastGameHeartbeatAt = Number(window.__dmwebLastGameHeartbeatAt || 0);
                const gameHeartbeatAgeMs = Date.now() - lastGameHeartbeatAt;
                if (lastGameHeartbeatAt > 0
                    && gameHeartbeatAgeMs >= 0
                    && gameHeartbeatAgeMs < 15000) {
                  // main.js owns the normal mobile heartbeat. Keep the
                  // native session/widget bridge fresh, but avoid sending
                  // the same API request twice while the web owner lives.
                  return;
                }
                try {
                  const liveState = {
                    ...state,
                    ...(window.__dmwebGetLiveState?.() || {})
                  };
                  let response = await fetch('/api/device-sessions/mobile/heartbeat', {
                    method: 'POST',
                    headers: {
                      Accept: 'application/json',
                      'Content-Type': 'application/json',
                      Authorization: `Bearer ${token}`,
                      'X-DMWeb-Device-Id': deviceId,
                      'X-DMWeb-Device-Type': 'mobile'
                    },
                    body: JSON.stringify({ petId, liveState })
                  });
                  if (response.status === 404) {
                    window.dispatchEvent(new CustomEvent('dmweb:device-control', {
                      detail: { status: 'unlinked', petId }
                    }));
                    return;
                  }
                  const payload = await response.json().catch(() => ({}));
                  const displaced = payload?.session?.inAnotherDevice === true;
                  if (displaced !== (window.__dmwebInAnotherDevice === true)) {
                    window.__dmwebInAnotherDevice = displaced;
                    window.__dmwebLastWidgetState = '';
                    publish();
                  }
                  window.dispatchEvent(new CustomEvent('dmweb:device-control', {
                    detail: {
                      status: displaced ? 'another-device' : 'active',
                      petId,
                      liveState: payload?.session?.liveState || null
                    }
                  }));
                } catch (_) {
                  // Keep the last widget snapshot while the phone is offline.
                }
              };
              let lastHeartbeatAt = 0;
              const tick = () => {
                const state = publish();
                const now = Date.now();
                if (state.gameReady && now - lastHeartbeatAt >= 10000) {
                  lastHeartbeatAt = now;
                  void heartbeat({
                    ...JSON.parse(window.__dmwebLastWidgetState || '{}'),
                    authenticated: state.authenticated,
                    gameReady: state.gameReady
                  });
                }
                const delay = state.gameReady ? 1000 : state.authenticated ? 500 : 1000;
                window.__dmwebWidgetTimer = setTimeout(tick, delay);
              };
              clearInterval(window.__dmwebWidgetTimer);
              clearTimeout(window.__dmwebWidgetTimer);
              window.__dmwebWidgetSync = publish;
              tick();
            })();
            """;
    }

    /**
     * Asks the launcher to pin the widget. It shows a toast instead when a configured widget
     * already exists, and only logs when the launcher cannot pin. The launcher's accept flag is
     * logged and not acted on, since success arrives later as a broadcast to the widget provider.
     */
    private void requestWidgetPin() {
        AppWidgetManager manager =
            AppWidgetManager.getInstance(this);
        ComponentName provider =
            new ComponentName(this, DmWebWidgetProvider.class);
        if (WidgetInstanceRegistry.hasConfiguredWidget(this)) {
            Toast.makeText(this, R.string.widget_single_instance,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!manager.isRequestPinAppWidgetSupported()) {
            Log.w(TAG, "The current launcher does not support requestPinAppWidget");
            return;
        }
        Intent successIntent = new Intent(this, DmWebWidgetProvider.class)
            .setAction("games.digitallink.dmweb.action.PIN_WIDGET_SUCCESS");
        // FLAG_CANCEL_CURRENT replaces any earlier pending callback, and FLAG_ONE_SHOT lets it
        // fire once. The intent is mutable so that the system can add its extras when it sends the
        // success broadcast.
        PendingIntent callback = PendingIntent.getBroadcast(
            this,
            9001,
            successIntent,
            PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_MUTABLE
        );
        boolean accepted = manager.requestPinAppWidget(provider, null, callback);
        Log.i(TAG, "Pin widget request accepted=" + accepted);
    }

    /**
     * Registered from onStart and unregistered from onStop. It is synchronized and returns early
     * while a callback exists, so a second start does not register twice. If there is no
     * connectivity service or registration fails, the widgets are told the device is offline.
     */
    private synchronized void startConnectionMonitor() {
        if (connectivityCallback != null) {
            return;
        }
        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            publishConnectionState(false);
            return;
        }
        connectivityCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                publishConnectionState(hasValidatedInternet(network));
            }

            @Override
            public void onCapabilitiesChanged(
                Network network,
                NetworkCapabilities capabilities
            ) {
                publishConnectionState(hasValidatedInternet(capabilities));
            }

            @Override
            public void onLost(Network network) {
                // Losing one network does not mean the device is offline, so the current active
                // network is checked again.
                publishConnectionState(hasValidatedInternet(
                    connectivityManager.getActiveNetwork()
                ));
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(connectivityCallback);
            publishConnectionState(hasValidatedInternet(
                connectivityManager.getActiveNetwork()
            ));
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to register connectivity callback", error);
            connectivityCallback = null;
            publishConnectionState(false);
        }
    }

    /**
     * Unregister errors are ignored and the callback is still cleared, so the next onStart can
     * register again.
     */
    private synchronized void stopConnectionMonitor() {
        if (connectivityCallback == null || connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(connectivityCallback);
        } catch (RuntimeException ignored) {
        }
        connectivityCallback = null;
    }

    private boolean hasValidatedInternet(Network network) {
        return network != null
            && connectivityManager != null
            && hasValidatedInternet(connectivityManager.getNetworkCapabilities(network));
    }

    /**
     * Internet counts as present only when the network has the internet capability and has also
     * been validated. A network that is connected but not validated counts as offline.
     */
    private boolean hasValidatedInternet(NetworkCapabilities capabilities) {
        return capabilities != null
            && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * The connection state helpers report whether the stored state changed, and the widgets are
     * redrawn only then. Repeated identical reports cause no widget updates.
     */
    private void publishConnectionState(boolean connected) {
        boolean changed = connected
            ? DmWebConnectionState.markConnected(this)
            : DmWebConnectionState.markDisconnected(this);
        if (changed) {
            DmWebWidgetProvider.updateAll(this);
        }
    }

    /**
     * The button is disabled, and its text switched to the added label, while a configured widget
     * is registered. It is refreshed on create, on each new intent and on each resume.
     */
    private void updateAddWidgetButton() {
        if (addWidgetButton == null) {
            return;
        }
        boolean widgetAdded =
            WidgetInstanceRegistry.hasConfiguredWidget(this);
        addWidgetButton.setEnabled(!widgetAdded);
        addWidgetButton.setText(
            widgetAdded ? R.string.widget_added : R.string.add_widget
        );
    }

    /**
     * The widget id extra, or INVALID_APPWIDGET_ID when the extra is absent, goes to
     * WidgetInstanceRegistry.markConfigured, which decides what to record.
     */
    private void registerWidgetFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        WidgetInstanceRegistry.markConfigured(
            this,
            intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        );
    }

    /**
     * Listens for picture-in-picture requests under the name AndroidPictureInPicture, accepting
     * only messages from the game origin's scheme and authority. Only the main frame's exact
     * "enter" message triggers entry. Without WEB_MESSAGE_LISTENER support no bridge is installed.
     */
    private void registerPictureInPictureBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "Secure Picture-in-Picture bridge is unavailable");
            return;
        }
        String originRule = gameOrigin.getScheme() + "://" + gameOrigin.getAuthority();
        WebViewCompat.addWebMessageListener(
            webView,
            PIP_BRIDGE_NAME,
            Set.of(originRule),
            (view, message, sourceOrigin, mainFrame, replyProxy) -> {
                if (!mainFrame || !"enter".equals(message.getData())) {
                    return;
                }
                runOnUiThread(this::enterGamePictureInPicture);
            }
        );
    }

    /**
     * The request flag is set before entering, so the onPause fired by the transition keeps the
     * WebView running. When entry is refused or throws, the flag is cleared and the page is told
     * that picture-in-picture is off.
     */
    private void enterGamePictureInPicture() {
        if (webView == null || isFinishing()) {
            publishPictureInPictureState(false);
            return;
        }
        try {
            pictureInPictureRequested = true;
            if (!enterPictureInPictureMode(buildPictureInPictureParams())) {
                pictureInPictureRequested = false;
                publishPictureInPictureState(false);
            }
        } catch (RuntimeException error) {
            pictureInPictureRequested = false;
            Log.w(TAG, "Picture-in-Picture entry failed", error);
            publishPictureInPictureState(false);
        }
    }

    /**
     * Square aspect ratio. The engine container's on-screen bounds are used as the source hint
     * only when part of it is visible.
     */
    private PictureInPictureParams buildPictureInPictureParams() {
        PictureInPictureParams.Builder builder =
            new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(1, 1));
        Rect sourceRect = new Rect();
        if (engineContainer != null && engineContainer.getGlobalVisibleRect(sourceRect)) {
            builder.setSourceRectHint(sourceRect);
        }
        return builder.build();
    }

    /**
     * Calls the page's optional __dmwebSetNativePictureInPicture hook with true or false. Pages
     * without the hook ignore the call.
     */
    private void publishPictureInPictureState(boolean active) {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(
            "window.__dmwebSetNativePictureInPicture?.(" + active + ")",
            null
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        startConnectionMonitor();
    }

    @Override
    protected void onStop() {
        stopConnectionMonitor();
        // Stopping while in picture-in-picture keeps the request flag, so the WebView is not
        // paused while the small window is showing.
        if (!isInPictureInPictureMode()) {
            pictureInPictureRequested = false;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Publishes the latest widget state and flushes cookies before the WebView is paused. The
        // WebView is paused only outside picture-in-picture.
        if (webView != null) {
            // Push the latest widget state before the activity leaves the foreground.
            webView.evaluateJavascript("window.__dmwebWidgetSync?.()", null);
        }
        CookieManager.getInstance().flush();
        if (webView != null && !pictureInPictureRequested && !isInPictureInPictureMode()) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(
        boolean isInPictureInPictureMode,
        Configuration newConfig
    ) {
        // Entering picture-in-picture resumes the WebView in case onPause paused it. The page is
        // told the new mode, and insets are requested again so the root padding fits the new
        // window.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pictureInPictureRequested = isInPictureInPictureMode;
        if (isInPictureInPictureMode && webView != null) {
            webView.onResume();
        }
        publishPictureInPictureState(isInPictureInPictureMode);
        ViewCompat.requestApplyInsets(findViewById(R.id.game_root));
    }

    @Override
    protected void onResume() {
        // On each resume it rechecks updates and the widget button, resumes the WebView, and sends
        // the widget snapshot's another-device flag back to the page. It then asks the page to
        // resync widget state and refresh its native widget status.
        super.onResume();
        if (updateManager != null) {
            updateManager.onResume();
        }
        updateAddWidgetButton();
        if (webView != null) {
            webView.onResume();

            boolean inAnotherDevice =
                WidgetSnapshot.load(this).inAnotherDevice;
            webView.evaluateJavascript(
                "window.__dmwebInAnotherDevice=" + inAnotherDevice + ";"
                    + "window.__dmwebWidgetSync?.();"
                    + "window.__dmwebRefreshNativeWidgetStatus?.()",
                null
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The packaged flags are saved whether or not a WebView exists. startWebGame restores
        // WebView state only when the packaged fallback was active.
        outState.putBoolean(STATE_PACKAGED_FALLBACK, packagedFallbackActive);
        outState.putBoolean(
            STATE_PACKAGED_ASSET_INTERCEPTION,
            packagedAssetInterceptionActive
        );
        if (webView != null) {
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle(
                STATE_WEBVIEW,
                webViewState
            );
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes any preflight still running leave this destroyed activity
        // alone when its result arrives.
        releasePreflightGeneration++;
        cancelRemoteRuntimeHealthCheck();
        if (updateManager != null) {
            updateManager.close();
        }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidWidget");
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(webView, PIP_BRIDGE_NAME);
            }
            // The process-wide service worker client holds this activity. It is swapped for one
            // that routes nothing, unless a newer activity has installed its own.
            if (serviceWorkerClientOwner == this) {
                ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient());
                serviceWorkerClientOwner = null;
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
