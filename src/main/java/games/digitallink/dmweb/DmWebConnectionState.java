package games.digitallink.dmweb;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's last known connection to the game's servers, kept in shared preferences like the
 * widget state. Each mark returns whether the stored state changed.
 */
public final class DmWebConnectionState {
    private static final String PREFS = "dmweb_connection_state";
    private static final String KEY_STATE = "state";
    private static final String CONNECTED = "connected";
    private static final String DISCONNECTED = "disconnected";
    private static final String UNKNOWN = "unknown";

    private DmWebConnectionState() {}

    public static boolean markConnected(Context context) {
        return mark(context, CONNECTED);
    }

    public static boolean markDisconnected(Context context) {
        return mark(context, DISCONNECTED);
    }

    public static boolean markUnknown(Context context) {
        return mark(context, UNKNOWN);
    }

    /** Returns "connected", "disconnected" or, when nothing is stored, "unknown". */
    public static String load(Context context) {
        return preferences(context).getString(KEY_STATE, UNKNOWN);
    }

    // The poller thread and the UI thread both mark the state, so the compare and the write are
    // one step.
    private static synchronized boolean mark(Context context, String state) {
        if (state.equals(load(context))) return false;
        preferences(context).edit().putString(KEY_STATE, state).apply();
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
