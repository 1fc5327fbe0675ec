/*
 * Holds the widget's session of token, device ID and pet ID in one preferences file, and a
 * per-installation device ID in another. updateFromWeb parses a JSON payload and resolves the
 * device ID through getOrCreateDeviceId. It then stores all three values, or clears the session
 * when any of them is unusable. updatePetId rewrites only the pet ID of a valid session. Instances
 * are immutable, and each change returns a new instance.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetSession {
    /**
     * One letter or digit followed by 7 to 127 letters, digits, '.', '_', ':' or '-', so 8 to 128
     * characters in total; a generated "dmweb-" plus UUID ID has 42 and matches.
     */
    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$");
    private static final String PREFS = "dmweb_widget_session";
    private static final String IDENTITY_PREFS = "dmweb_native_device_identity";
    private static final String IDENTITY_KEY = "deviceId";

    public final String token;
    public final String deviceId;
    public final long petId;

    private WidgetSession(String token, String deviceId, long petId) {
        this.token = token;
        this.deviceId = deviceId;
        this.petId = petId;
    }

    /**
     * Missing values default to empty or 0, so a never-stored session loads as invalid rather than
     * null.
     */
    public static WidgetSession load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new WidgetSession(
                prefs.getString("token", ""),
                prefs.getString("deviceId", ""),
                prefs.getLong("petId", 0L));
    }

    public static WidgetSession updateFromWeb(Context context, String json) throws JSONException {
        JSONObject payload = new JSONObject(json);
        String token = payload.optString("token", "").trim();
        // A stored installation ID wins over the payload's deviceId, which serves only as a seed
        // when none is stored.
        String deviceId = getOrCreateDeviceId(context, payload.optString("deviceId", "").trim());
        long petId = payload.optLong("petId", 0L);
        // Any unusable field clears the stored session and returns an invalid, empty one.
        if (token.isBlank() || !DEVICE_ID.matcher(deviceId).matches() || petId <= 0) {
            clear(context);
            return new WidgetSession("", "", 0L);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("token", token)
                .putString("deviceId", deviceId)
                .putLong("petId", petId)
                .apply();
        return new WidgetSession(token, deviceId, petId);
    }

    public static WidgetSession updatePetId(
            Context context,
            WidgetSession session,
            long petId
    ) {
        // Returns the given session unchanged (null stays null) when it is invalid, the new ID is
        // not positive, or the ID is the same.
        if (session == null || !session.isValid() || petId <= 0 || session.petId == petId) {
            return session;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("token", session.token)
                .putString("deviceId", session.deviceId)
                .putLong("petId", petId)
                .apply();
        return new WidgetSession(session.token, session.deviceId, petId);
    }

    public boolean isValid() {
        return !token.isBlank() && DEVICE_ID.matcher(deviceId).matches() && petId > 0;
    }

    /** Returns the stored installation device ID, creating and storing one if missing. */
    public static String getOrCreateDeviceId(Context context, String seedDeviceId) {
        SharedPreferences prefs = context.getSharedPreferences(
                IDENTITY_PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(IDENTITY_KEY, "").trim();
        if (DEVICE_ID.matcher(existing).matches()) return existing;
        // The device ID of a valid stored session is preferred over the seed; a new random ID is
        // the last resort.
        WidgetSession legacy = load(context);
        String candidate = legacy.isValid()
                ? legacy.deviceId
                : (seedDeviceId == null ? "" : seedDeviceId).trim();
        if (!DEVICE_ID.matcher(candidate).matches()) {
            candidate = "dmweb-" + UUID.randomUUID();
        }
        prefs.edit().putString(IDENTITY_KEY, candidate).apply();
        return candidate;
    }

    static void clearDeviceIdentityForTests(Context context) {
        context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    public static void clear(Context context) {
        // Clears only the session file; the installation device ID is kept.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
