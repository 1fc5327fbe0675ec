/*
 * Decides where the widget's pet sprite stands and which way it faces on each render. It continues
 * a locally simulated random walk between renders instead of snapping back to the server position.
 * The continuation is tied to an identity of roster ID, name and asset, plus the last server x and
 * flip; any change there restarts from the server position with a new seed. While the action is
 * WALKING, the whole 500 ms ticks elapsed since the last stored step are replayed through
 * WidgetTimeline.advanceRandomWalkStep, for gaps up to 30 s. The result is written back for the
 * next render, and resolve is synchronized so concurrent renders do not interleave their reads and
 * writes.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the displayed pet's random-walk continuation across widget renders. */
final class WidgetMotionState {
    private static final String PREFS = "dmweb_widget_motion";
    /**
     * Longer gaps are not replayed; the walk clock restarts instead.
     */
    private static final long MAX_RESUME_MILLIS = 30_000L;
    private static final long MOVEMENT_TICK_MILLIS = 500L;
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_SERVER_X = "server_x";
    private static final String KEY_SERVER_FLIP = "server_flip";
    private static final String KEY_X = "x";
    private static final String KEY_FACING_LEFT = "facing_left";
    private static final String KEY_RANDOM_STATE = "random_state";
    private static final String KEY_LAST_STEP_AT = "last_step_at";

    private WidgetMotionState() {}

    static synchronized WidgetTimeline.Motion resolve(
            Context context,
            WidgetSnapshot snapshot,
            int spriteWidth
    ) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String identity = snapshot.rosterId + "|" + snapshot.name + "|" + snapshot.asset;
        int maxX = WidgetTimeline.maxX(snapshot, spriteWidth);
        int authoritativeX = WidgetTimeline.scaleX(snapshot.x, snapshot.canvasWidth);
        long now = System.currentTimeMillis();
        // The defaults always differ from the snapshot (except an x of Integer.MIN_VALUE), so
        // missing stored values count as an authority change.
        boolean authorityChanged = prefs.getInt(KEY_SERVER_X, Integer.MIN_VALUE) != snapshot.x
                || prefs.getBoolean(KEY_SERVER_FLIP, !snapshot.flip) != snapshot.flip;

        WidgetTimeline.Motion motion;
        long updatedAt;
        // Resume only for the same pet with unchanged server values; the stored x is clamped
        // because maxX depends on the current sprite width.
        if (identity.equals(prefs.getString(KEY_IDENTITY, "")) && !authorityChanged) {
            motion = new WidgetTimeline.Motion(
                    WidgetTimeline.clamp(prefs.getInt(KEY_X, authoritativeX), 0, maxX),
                    prefs.getBoolean(KEY_FACING_LEFT, snapshot.flip),
                    prefs.getInt(KEY_RANDOM_STATE, identity.hashCode()));
            updatedAt = prefs.getLong(KEY_LAST_STEP_AT, now);
        } else {
            motion = new WidgetTimeline.Motion(
                    WidgetTimeline.clamp(authoritativeX, 0, maxX),
                    snapshot.flip,
                    (identity + "|" + snapshot.x).hashCode());
            updatedAt = now;
        }

        if ("WALKING".equals(snapshot.action)) {
            long elapsed = now - updatedAt;
            // Example: 1,750 ms elapsed gives 3 steps and advances updatedAt by 1,500, carrying
            // 250 ms to the next render; under 500 ms nothing moves and the leftover keeps
            // accumulating.
            if (elapsed >= MOVEMENT_TICK_MILLIS && elapsed <= MAX_RESUME_MILLIS) {
                int movementStep = WidgetTimeline.scaleMovementStep(snapshot);
                int stepCount = (int) (elapsed / MOVEMENT_TICK_MILLIS);
                for (int index = 0; index < stepCount; index++) {
                    motion = WidgetTimeline.advanceRandomWalkStep(
                            motion, movementStep, maxX);
                }
                updatedAt += stepCount * MOVEMENT_TICK_MILLIS;
            } else if (elapsed < 0 || elapsed > MAX_RESUME_MILLIS) {
                updatedAt = now;
            }
        } else {
            // When not walking the clock is pinned to now, so idle time is never replayed once
            // walking starts.
            updatedAt = now;
        }

        // The server x and flip are stored alongside the local position so the next call can
        // detect authority changes.
        prefs.edit()
                .putString(KEY_IDENTITY, identity)
                .putInt(KEY_SERVER_X, snapshot.x)
                .putBoolean(KEY_SERVER_FLIP, snapshot.flip)
                .putInt(KEY_X, motion.x())
                .putBoolean(KEY_FACING_LEFT, motion.facingLeft())
                .putInt(KEY_RANDOM_STATE, motion.randomState())
                .putLong(KEY_LAST_STEP_AT, updatedAt)
                .apply();
        return motion;
    }
}
