/*
 * Keeps a home-screen widget in step with a server by running blocking HTTP calls on one shared
 * single-thread scheduled executor. refreshNow and executeAction create that executor on demand
 * and queue pollNowBlocking or executeActionBlocking onto it. A poll sends a heartbeat, then
 * fetches widget state and any pending battle invitation. An action posts to the actions endpoint
 * and may schedule a forced state refresh once its presentation ends. Each call records
 * connectivity, stores parsed JSON into the session or snapshot, and redraws widgets through
 * DmWebWidgetProvider.updateAll when something changed.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import games.digitallink.dmweb.DmWebConnectionState;
import games.digitallink.dmweb.StreamReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class WidgetSessionPoller {
    private static final String TAG = "DmWebWidgetSession";
    /**
     * Upper bound in bytes passed to StreamReader.readUtf8 for every response body read in
     * readResponse.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Each scheduled presentation completion captures the value it incremented to. A later action
     * increments it again, so the earlier completion finds a mismatch and returns without clearing
     * the window or polling.
     */
    private static final AtomicLong PRESENTATION_GENERATION = new AtomicLong();
    /**
     * Elapsed-realtime deadline before which non-forced state polls are skipped. Zero means no
     * presentation is running. It is volatile so a write from one thread is visible to reads from
     * any other thread.
     */
    private static volatile long presentationUntilElapsed;
    /**
     * Written only under the class lock in start and stop. refreshNow and executeAction read it
     * without the lock after calling start, so stop can null it in between; that is why they
     * null-check a local copy.
     */
    private static ScheduledExecutorService executor;

    private WidgetSessionPoller() {
    }

    /**
     * Only creates the executor and schedules no periodic work. Returns early when no widget is
     * configured or a live executor already exists.
     */
    public static synchronized void start(Context context) {
        if (!hasInstalledWidget(context)) return;
        if (executor != null && !executor.isShutdown()) return;
        // A single named thread means queued polls, actions and presentation completions run one
        // after another and never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "dmweb-widget-session"));
    }

    public static void refreshNow(Context context) {
        if (!hasInstalledWidget(context)) return;
        start(context);
        ScheduledExecutorService runningExecutor = executor;
        if (runningExecutor == null) return;
        // The application context is captured so the queued task does not hold on to a
        // shorter-lived context passed by the caller.
        Context appContext = context.getApplicationContext();
        runningExecutor.execute(() -> pollNowBlocking(appContext));
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, including a pending
     * presentation completion. Clearing the field lets a later start create a fresh executor.
     */
    public static synchronized void stop() {
        if (executor == null) return;
        executor.shutdownNow();
        executor = null;
    }

    /**
     * Returns true when the work is finished or retrying would not help (success or 4xx), and
     * false on 5xx or exceptions. The heartbeat goes first. On 2xx, the state poll and then the
     * invitation poll run; && skips the invitation poll when the state poll returns false.
     */
    static boolean pollNowBlocking(Context context) {
        if (!hasInstalledWidget(context)) return true;
        WidgetSession session = WidgetSession.load(context);
        if (!session.isValid()) {
            // With no usable session, the connection state becomes unknown, and widgets are
            // redrawn only when markUnknown reports a change.
            if (DmWebConnectionState.markUnknown(context)) {
                DmWebWidgetProvider.updateAll(context);
            }
            return true;
        }
        HttpURLConnection connection = null;
        try {
            String body = new JSONObject().put("petId", session.petId).toString();
            connection = open("api/device-sessions/mobile/heartbeat", session, body);
            int responseCode = connection.getResponseCode();
            String response = readResponse(connection, responseCode);
            // Any status below 500 counts as reaching the server, including 404 and other 4xx;
            // only 5xx and exceptions mark it disconnected.
            recordConnectivity(context, responseCode < 500);
            if (responseCode == 404) {
                // The session is cleared so later polls take the invalid-session branch instead of
                // sending more heartbeats.
                WidgetSession.clear(context);
                WidgetSnapshot.setInAnotherDevice(context, true);
                DmWebWidgetProvider.updateAll(context);
                return true;
            }
            if (responseCode < 200 || responseCode >= 300) {
                return responseCode < 500;
            }
            boolean inAnotherDevice = parseInAnotherDevice(response);
            if (WidgetSnapshot.setInAnotherDevice(context, inAnotherDevice)) {
                DmWebWidgetProvider.updateAll(context);
            }
            return pollWidgetState(context, session, false) && pollPendingBattleInvitation(context, session);
        } catch (Exception error) {
            // Covers JSON errors, I/O failures and the 5-second connect or read timeouts set in
            // open.
            recordConnectivity(context, false);
            Log.d(TAG, "Widget session poll deferred: " + error.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static void executeAction(Context context, String action) {
        if (!hasInstalledWidget(context)) return;
        Context appContext = context.getApplicationContext();
        start(appContext);
        ScheduledExecutorService runningExecutor = executor;
        if (runningExecutor == null) return;
        runningExecutor.execute(() -> executeActionBlocking(appContext, action));
    }

    /**
     * Unlike pollNowBlocking, this does not check for an installed widget. Every exit path returns
     * the UI to home and redraws, so a pressed action never leaves the widget stuck. 409 is
     * treated as final and returns true.
     */
    static boolean executeActionBlocking(Context context, String action) {
        WidgetSession session = WidgetSession.load(context);
        if (!session.isValid()) {
            WidgetUiState.showHome(context);
            DmWebWidgetProvider.updateAll(context);
            return true;
        }
        HttpURLConnection connection = null;
        try {
            String body = new JSONObject().put("action", action).toString();
            connection = open("api/widget/pet/actions", session, body);
            int code = connection.getResponseCode();
            String response = readResponse(connection, code);
            recordConnectivity(context, code < 500);
            if (code == 409) {
                WidgetUiState.showHome(context);
                DmWebWidgetProvider.updateAll(context);
                return true;
            }
            if (code >= 200 && code < 300) {
                // Keeps the returned session so the scheduled completion polls with the updated
                // pet id.
                session = updateSessionPetId(context, session, response);
                refreshSnapshotAssets(context, WidgetSnapshot.updateFromServer(context, response));
                WidgetUiState.showHome(context);
                DmWebWidgetProvider.updateAll(context);
                // Runs after the redraw so the action result shows first; the later forced poll
                // then replaces it.
                schedulePresentationCompletion(context, session, response);
                return true;
            }
            WidgetUiState.showHome(context);
            DmWebWidgetProvider.updateAll(context);
            return code < 500;
        } catch (Exception error) {
            recordConnectivity(context, false);
            WidgetUiState.showHome(context);
            DmWebWidgetProvider.updateAll(context);
            Log.d(TAG, "Widget action deferred: " + error.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * force is true only from the presentation completion task, which must poll even though the
     * window has just ended.
     */
    private static boolean pollWidgetState(Context context, WidgetSession session, boolean force) {
        // While an action presentation is still playing, regular polls leave the widget alone.
        if (!force && SystemClock.elapsedRealtime() < presentationUntilElapsed) return true;
        HttpURLConnection connection = null;
        try {
            connection = openGet("api/widget/pet", session);
            int code = connection.getResponseCode();
            String response = readResponse(connection, code);
            recordConnectivity(context, code < 500);
            // A 404 here leaves the snapshot and session untouched and reports done, unlike the
            // heartbeat's 404, which clears the session.
            if (code == 404) return true;
            if (code < 200 || code >= 300) return code < 500;
            // The returned session is discarded here; only the stored copy is updated.
            updateSessionPetId(context, session, response);
            refreshSnapshotAssets(context, WidgetSnapshot.updateFromServer(context, response));
            DmWebWidgetProvider.updateAll(context);
            return true;
        } catch (Exception error) {
            recordConnectivity(context, false);
            Log.d(TAG, "Widget state poll deferred: " + error.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A missing petId is passed on as 0L, and what that means is left to
     * WidgetSession.updatePetId. Unparsable JSON returns the input session unchanged.
     */
    private static WidgetSession updateSessionPetId(Context context, WidgetSession session, String response) {
        try {
            JSONObject root = new JSONObject(response);
            long petId = root.optLong("petId", 0L);
            return WidgetSession.updatePetId(context, session, petId);
        } catch (Exception ignored) {
            return session;
        }
    }

    private static void schedulePresentationCompletion(Context context, WidgetSession session, String response) {
        long delay = parsePresentationDurationMillis(response);
        if (delay <= 0L) return;
        ScheduledExecutorService runningExecutor = executor;
        if (runningExecutor == null || runningExecutor.isShutdown()) return;
        // Incremented before the deadline is set, so any completion already queued becomes stale
        // as soon as this action's window opens.
        long generation = PRESENTATION_GENERATION.incrementAndGet();
        presentationUntilElapsed = SystemClock.elapsedRealtime() + delay;
        runningExecutor.schedule(() -> {
            if (PRESENTATION_GENERATION.get() != generation) return;
            presentationUntilElapsed = 0L;
            pollWidgetState(context, session, true);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Clamps durationMs to 100 to 5000. For example, 20000 becomes 5000, 30 becomes 100, and a
     * presentation object without durationMs gives 100. Having no result or no presentation
     * object, or invalid JSON, gives 0, which schedules nothing.
     */
    static long parsePresentationDurationMillis(String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject result = root.optJSONObject("result");
            JSONObject presentation = result == null ? null : result.optJSONObject("presentation");
            if (presentation == null) return 0L;
            return Math.max(100L, Math.min(5_000L, presentation.optLong("durationMs", 0L)));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Unlike the other requests, this one does not update connectivity state.
     */
    private static boolean pollPendingBattleInvitation(Context context, WidgetSession session) {
        HttpURLConnection connection = null;
        try {
            connection = openGet("api/battle/invitations/pending", session);
            int code = connection.getResponseCode();
            String response = readResponse(connection, code);
            if (code >= 200 && code < 300) {
                JSONObject invitation = parsePendingBattleInvitation(response);
                // invitation is null when the key is absent, which lets setBattleInvitation clear
                // a previous one; a redraw happens only when it reports a change.
                if (WidgetSnapshot.setBattleInvitation(context, invitation)) {
                    DmWebWidgetProvider.updateAll(context);
                }
                return true;
            }
            return code < 500;
        } catch (Exception error) {
            Log.d(TAG, "Widget battle invite poll deferred: " + error.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends a POST immediately by writing the body before returning. Fixed-length streaming needs
     * the exact byte count, so it uses the UTF-8 byte length rather than the string length, which
     * differs for non-ASCII text.
     */
    private static HttpURLConnection open(String path, WidgetSession session, String body) throws Exception {
        // The base ends with a slash, so a relative path such as api/widget/pet is appended after
        // it rather than replacing its last segment.
        URL url = new URL(new URL("https://widget-api.example/"), path);
        byte[] encoded = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(encoded.length);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + session.token);
        connection.setRequestProperty("X-DMWeb-Device-Id", session.deviceId);
        connection.setRequestProperty("X-DMWeb-Device-Type", "mobile");
        connection.setRequestProperty("X-DMWeb-Widget", "1");
        connection.getOutputStream().write(encoded);
        return connection;
    }

    /**
     * Nothing is sent until the caller asks for the response code.
     */
    private static HttpURLConnection openGet(String path, WidgetSession session) throws Exception {
        URL url = new URL(new URL("https://widget-api.example/"), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + session.token);
        connection.setRequestProperty("X-DMWeb-Device-Id", session.deviceId);
        connection.setRequestProperty("X-DMWeb-Device-Type", "mobile");
        connection.setRequestProperty("X-DMWeb-Widget", "1");
        return connection;
    }

    static boolean hasInstalledWidget(Context context) {
        return WidgetInstanceRegistry.hasConfiguredWidget(context);
    }

    private static void recordConnectivity(Context context, boolean success) {
        boolean changed = success
            ? DmWebConnectionState.markConnected(context)
            : DmWebConnectionState.markDisconnected(context);
        // Redraws only when the stored connection state actually changed, so repeated successes
        // cause no extra redraws.
        if (changed) DmWebWidgetProvider.updateAll(context);
    }

    /**
     * The snapshot is loaded after updateFromServer has stored the new data, so the bundled-asset
     * checks see the latest values. Sprite, background and frame are fetched independently, and a
     * failure on one only logs, so the others are still cached.
     */
    private static void refreshSnapshotAssets(Context context, WidgetSnapshot.Update update) {
        WidgetSnapshot snapshot = WidgetSnapshot.load(context);
        if (!WidgetRenderer.usesBundledSprite(snapshot)) {
            try {
                WidgetAssetFetcher.FetchResult sprite = WidgetAssetFetcher.fetch(context, update);
                WidgetSnapshot.setCachedSprite(context, update.signature(), sprite.file());
            } catch (Exception error) {
                Log.d(TAG, "Widget sprite deferred for " + update.signature() + ": " + error.getMessage());
            }
        }
        if (!WidgetRenderer.usesBundledBackground(snapshot)) {
            try {
                WidgetAssetFetcher.FetchResult background = WidgetAssetFetcher.fetchGameplayBackground(context, update);
                WidgetSnapshot.setCachedGameplayBackground(context, update.gameplayBackgroundSignature(), background.file());
            } catch (Exception error) {
                Log.d(TAG, "Widget background deferred for " + update.gameplayBackgroundSignature() + ": " + error.getMessage());
            }
        }
        if (!WidgetRenderer.usesBundledFrame(snapshot)) {
            try {
                WidgetAssetFetcher.FetchResult frame = WidgetAssetFetcher.fetchFrame(context, update);
                WidgetSnapshot.setCachedFrame(context, update.frameSignature(), frame.file());
            } catch (Exception error) {
                Log.d(TAG, "Widget frame deferred for " + update.frameSignature() + ": " + error.getMessage());
            }
        }
    }

    /**
     * Throws on invalid JSON, which pollNowBlocking treats as a transient failure. A missing
     * session object means false.
     */
    static boolean parseInAnotherDevice(String response) throws Exception {
        JSONObject root = new JSONObject(response);
        JSONObject session = root.optJSONObject("session");
        return session != null && session.optBoolean("inAnotherDevice", false);
    }

    static JSONObject parsePendingBattleInvitation(String response) throws Exception {
        JSONObject root = new JSONObject(response);
        return root.optJSONObject("invitation");
    }

    /**
     * Uses result.message when a result object exists, otherwise the top-level error field.
     * Control characters become spaces, so "Fed\nwell" becomes "Fed well". A blank result falls
     * back, and text is cut to 48 characters.
     */
    static String parseResultMessage(String response, String fallback) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject result = root.optJSONObject("result");
            String message = result == null
                ? root.optString("error", fallback)
                : result.optString("message", fallback);
            message = message.replaceAll("[\\p{Cntrl}]", " ").trim();
            return message.isBlank() ? fallback : message.substring(0, Math.min(message.length(), 48));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * 2xx and 3xx bodies come from the input stream and others from the error stream, which can be
     * null when there is no body; then an empty string is returned.
     */
    private static String readResponse(HttpURLConnection connection, int code) throws Exception {
        try (InputStream stream = code >= 200 && code < 400
            ? connection.getInputStream() : connection.getErrorStream()) {
            if (stream == null) return "";
            return StreamReader.readUtf8(stream, MAX_RESPONSE_BYTES);
        }
    }
}
