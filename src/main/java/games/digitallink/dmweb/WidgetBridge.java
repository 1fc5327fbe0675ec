/*
 * Exposes native widget, keyboard and release-reporting actions to JavaScript running in a
 * WebView. Simple calls go straight to the constructor's callbacks or to static helpers.
 * publishState and publishSession hand their JSON to background executors and return at once.
 * State updates are applied one at a time; once the stored snapshot says the game is ready, the
 * sprite, frame and gameplay background are fetched in parallel, and the widgets are redrawn if
 * any of them changed. Session updates run on their own thread and trigger an immediate poll when
 * the session is valid.
 */
package games.digitallink.dmweb;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetAssetFetcher;
import games.digitallink.dmweb.widget.WidgetInstanceRegistry;
import games.digitallink.dmweb.widget.WidgetSession;
import games.digitallink.dmweb.widget.WidgetSessionPoller;
import games.digitallink.dmweb.widget.WidgetSnapshot;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;

final class WidgetBridge {
    private static final String TAG = "DmWebWidgetBridge";

    /**
     * A single thread applies state updates from the page in the order they arrive and never lets
     * two overlap.
     */
    private static final ExecutorService EXECUTOR =
        Executors.newSingleThreadExecutor();
    /**
     * Kept apart from EXECUTOR so a session update does not wait behind slow asset downloads in
     * publishState.
     */
    private static final ExecutorService SESSION_EXECUTOR =
        Executors.newSingleThreadExecutor();
    /**
     * Three threads, one for each asset kind that publishState refreshes at the same time.
     */
    private static final ExecutorService ASSET_EXECUTOR =
        Executors.newFixedThreadPool(3);

    private final Context context;
    private final Runnable requestWidgetPin;
    private final Runnable requestSoftKeyboard;
    private final Consumer<String> incompatibleReleaseHandler;
    private final Consumer<String> verifiedReleaseHandler;

    WidgetBridge(
        Context context,
        Runnable requestWidgetPin,
        Runnable requestSoftKeyboard,
        Consumer<String> incompatibleReleaseHandler,
        Consumer<String> verifiedReleaseHandler
    ) {
        // Only the application context is kept, so the bridge does not hold on to the Activity or
        // any other context passed in.
        this.context = context.getApplicationContext();
        this.requestWidgetPin = requestWidgetPin;
        this.requestSoftKeyboard = requestSoftKeyboard;
        this.incompatibleReleaseHandler = incompatibleReleaseHandler;
        this.verifiedReleaseHandler = verifiedReleaseHandler;
    }

    @JavascriptInterface
    public boolean hasWidget() {
        return WidgetInstanceRegistry.hasConfiguredWidget(context);
    }

    @JavascriptInterface
    public void requestAddWidget() {
        requestWidgetPin.run();
    }

    @JavascriptInterface
    public void requestSoftKeyboard() {
        requestSoftKeyboard.run();
    }

    @JavascriptInterface
    public String getDeviceId(String playerHint) {
        return WidgetSession.getOrCreateDeviceId(context, playerHint);
    }

    @JavascriptInterface
    public String getRuntimeContract() {
        return RemoteReleasePreflight.runtimeContractJson(context);
    }

    @JavascriptInterface
    public void reportIncompatibleRelease(String reason) {
        // String.valueOf passes "null" rather than null when JavaScript sends null, so the
        // handlers never receive null.
        incompatibleReleaseHandler.accept(String.valueOf(reason));
    }

    @JavascriptInterface
    public void reportVerifiedWebReleaseActive(String assetPath) {
        verifiedReleaseHandler.accept(String.valueOf(assetPath));
    }

    @JavascriptInterface
    public void publishState(String stateJson) {
        EXECUTOR.execute(() -> {
            try {
                WidgetSnapshot.Update update =
                    WidgetSnapshot.updateFromWeb(context, stateJson);
                // The widgets are redrawn with the new state right away, before the asset fetches,
                // which may take longer.
                DmWebWidgetProvider.updateAll(context);

                // The stored snapshot is reloaded instead of reading the update, so the flags
                // reflect what updateFromWeb saved.
                WidgetSnapshot stored = WidgetSnapshot.load(context);
                if (!stored.authenticated) {
                    // A state that is no longer authenticated also drops the stored widget
                    // session.
                    WidgetSession.clear(context);
                }
                if (stored.gameReady) {
                    CompletableFuture<Boolean> sprite =
                        CompletableFuture.supplyAsync(
                            () -> refreshSprite(update),
                            ASSET_EXECUTOR
                        );
                    CompletableFuture<Boolean> frame =
                        CompletableFuture.supplyAsync(
                            () -> refreshFrame(update),
                            ASSET_EXECUTOR
                        );
                    CompletableFuture<Boolean> background =
                        CompletableFuture.supplyAsync(
                            () -> refreshGameplayBackground(update),
                            ASSET_EXECUTOR
                        );

                    // Wait for all three refreshes before redrawing.
                    boolean spriteChanged = sprite.join();
                    // join does not throw for a failed refresh, because each refresh method
                    // catches Exception and returns false. A failed asset therefore just counts as
                    // unchanged.
                    boolean frameChanged = frame.join();
                    boolean backgroundChanged = background.join();
                    // The second redraw happens only when a file changed, so a state whose assets
                    // are all cached already is drawn once.
                    if (spriteChanged || frameChanged || backgroundChanged) {
                        DmWebWidgetProvider.updateAll(context);
                    }
                }
            } catch (JSONException error) {
                // Only JSON errors are caught; the task then ends without redrawing or touching
                // the session.
                Log.w(TAG, "Ignoring malformed widget state", error);
            }
        });
    }

    @JavascriptInterface
    public void publishSession(String sessionJson) {
        SESSION_EXECUTOR.execute(() -> {
            try {
                // The poller is triggered only when the session returned by updateFromWeb is
                // valid.
                if (WidgetSession.updateFromWeb(context, sessionJson).isValid()) {
                    WidgetSessionPoller.refreshNow(context);
                }
            } catch (JSONException error) {
                Log.w(TAG, "Ignoring malformed widget session", error);
            }
        });
    }

    private boolean refreshSprite(WidgetSnapshot.Update update) {
        try {
            // The snapshot is read before the fetch so the previously cached path can be compared
            // with the new file.
            WidgetSnapshot before = WidgetSnapshot.load(context);
            WidgetAssetFetcher.FetchResult result =
                WidgetAssetFetcher.fetch(context, update);
            // The new path is recorded under the sprite signature before the change test, so the
            // snapshot points at the fetched file even when the fetcher reports no change.
            WidgetSnapshot.setCachedSprite(context, update.signature(), result.file());
            // Returns true when the fetcher reports new contents or the file path differs from the
            // stored one. For example, unchanged bytes saved to a new file still cause a redraw.
            return result.changed()
                || !result.file().getAbsolutePath().equals(before.cachedSprite);
        } catch (Exception error) {
            Log.w(TAG, "Could not refresh sprite " + update.signature(), error);
            // Returning false marks the sprite as unchanged, so a failure alone never triggers a
            // redraw.
            return false;
        }
    }

    private boolean refreshFrame(WidgetSnapshot.Update update) {
        try {
            // Follows the same pattern as refreshSprite, keyed by the frame signature and compared
            // against cachedFrame.
            WidgetSnapshot before = WidgetSnapshot.load(context);
            WidgetAssetFetcher.FetchResult result =
                WidgetAssetFetcher.fetchFrame(context, update);
            WidgetSnapshot.setCachedFrame(context, update.frameSignature(), result.file());
            return result.changed()
                || !result.file().getAbsolutePath().equals(before.cachedFrame);
        } catch (Exception error) {
            Log.w(TAG, "Could not refresh frame " + update.frameSignature(), error);
            return false;
        }
    }

    private boolean refreshGameplayBackground(WidgetSnapshot.Update update) {
        try {
            // Follows the same pattern as refreshSprite, keyed by the gameplay background
            // signature and compared against cachedGameplayBackground.
            WidgetSnapshot before = WidgetSnapshot.load(context);
            WidgetAssetFetcher.FetchResult result =
                WidgetAssetFetcher.fetchGameplayBackground(context, update);
            WidgetSnapshot.setCachedGameplayBackground(
                context,
                update.gameplayBackgroundSignature(),
                result.file()
            );
            return result.changed()
                || !result.file().getAbsolutePath().equals(
                    before.cachedGameplayBackground
                );
        } catch (Exception error) {
            Log.w(
                TAG,
                "Could not refresh gameplay background "
                    + update.gameplayBackgroundSignature(),
                error
            );
            return false;
        }
    }
}
