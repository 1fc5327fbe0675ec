/*
 * Keeps the widget's on-screen mode in SharedPreferences so separate widget updates and clicks
 * share it: a screen, a status page from 0 to 3 with its own sub-page counter, and a busy flag
 * with an optional message. Each show method writes through editScreen, which clears busy, message
 * and deadline before the caller adds its own fields. load reads the values back with range
 * corrections and turns a finished, expired RESULT screen back into HOME. Results stay up for 2.8
 * seconds; a busy screen stays until another show call replaces it.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class WidgetUiState {
    public enum Screen { HOME, STATUS, FOOD, RESULT }

    private static final String PREFS = "dmweb_widget_ui";
    private static final long RESULT_DURATION_MILLIS = 2_800;

    public final Screen screen;
    /**
     * Always 0 to 3 after load: 1 pairs with vitalsPage, 2 with evolutionPage and 3 with
     * fieldGuidePage; page 0 has no sub-pages.
     */
    public final int statusPage;
    public final int fieldGuidePage;
    public final int vitalsPage;
    public final int evolutionPage;
    public final boolean busy;
    public final String message;
    /**
     * Wall-clock millisecond deadline for a RESULT screen; 0 means none.
     */
    public final long messageUntil;

    private WidgetUiState(
            Screen screen,
            int statusPage,
            int fieldGuidePage,
            int vitalsPage,
            int evolutionPage,
            boolean busy,
            String message,
            long messageUntil) {
        this.screen = screen;
        this.statusPage = statusPage;
        this.fieldGuidePage = fieldGuidePage;
        this.vitalsPage = vitalsPage;
        this.evolutionPage = evolutionPage;
        this.busy = busy;
        this.message = message;
        this.messageUntil = messageUntil;
    }

    public static WidgetUiState load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Screen screen = parseScreen(preferences.getString("screen", Screen.HOME.name()));
        // A negative stored deadline is read as 0, which counts as already passed.
        long messageUntil = Math.max(0, preferences.getLong("messageUntil", 0));
        if (screen == Screen.RESULT && !preferences.getBoolean("busy", false)
                && messageUntil <= System.currentTimeMillis()) {
            // A result screen is transient: once it is not busy and its deadline has passed, fall
            // back to the home screen instead of restoring it.
            showHome(context);
            // Loading an expired RESULT screen also writes HOME back, which drops the message.
            return new WidgetUiState(Screen.HOME, 0, 0, 0, 0, false, "", 0);
        }
        return new WidgetUiState(
                screen,
                Math.floorMod(preferences.getInt("statusPage", 0), 4),
                Math.max(0, preferences.getInt("fieldGuidePage", 0)),
                Math.max(0, preferences.getInt("vitalsPage", 0)),
                Math.max(0, preferences.getInt("evolutionPage", 0)),
                preferences.getBoolean("busy", false),
                cleanMessage(preferences.getString("message", "")),
                messageUntil);
    }

    public static void showHome(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("screen", Screen.HOME.name())
                .putInt("fieldGuidePage", 0)
                .putInt("vitalsPage", 0)
                .putInt("evolutionPage", 0)
                .putBoolean("busy", false)
                .putString("message", "")
                .putLong("messageUntil", 0)
                .apply();
    }

    public static void showStatus(Context context, boolean advance) {
        WidgetUiState state = load(context);
        // Advancing only happens when STATUS is already showing; coming from another screen
        // reopens the last status page, and page 3 advances to 0.
        int nextPage = state.screen == Screen.STATUS && advance
                ? (state.statusPage + 1) % 4
                : state.statusPage;
        showStatusPage(context, nextPage);
    }

    public static void showStatusPage(Context context, int page) {
        WidgetUiState state = load(context);
        // Only the sub-page belonging to the chosen page is kept; the others reset to 0, so
        // returning to a page starts at its first sub-page.
        int statusPage = Math.floorMod(page, 4);
        editScreen(context, Screen.STATUS)
                .putInt("statusPage", statusPage)
                .putInt("fieldGuidePage", statusPage == 3 ? state.fieldGuidePage : 0)
                .putInt("vitalsPage", statusPage == 1 ? state.vitalsPage : 0)
                .putInt("evolutionPage", statusPage == 2 ? state.evolutionPage : 0)
                .apply();
    }

    public static void showNextStatusContentPage(Context context) {
        WidgetUiState state = load(context);
        // Page 0 has no sub-pages, so it returns without applying, leaving every stored value as
        // it was.
        if (state.screen != Screen.STATUS) return;
        SharedPreferences.Editor editor = editScreen(context, Screen.STATUS)
                .putInt("statusPage", state.statusPage);
        if (state.statusPage == 1) editor.putInt("vitalsPage", state.vitalsPage + 1);
        else if (state.statusPage == 2) editor.putInt("evolutionPage", state.evolutionPage + 1);
        else if (state.statusPage == 3) editor.putInt("fieldGuidePage", state.fieldGuidePage + 1);
        else return;
        editor.apply();
    }

    public static void showFood(Context context) {
        // Page and sub-page values stay as stored, so going back to STATUS later restores them.
        editScreen(context, Screen.FOOD).apply();
    }

    public static void showBusy(Context context, String message) {
        // A zero deadline means load never expires this screen on its own; it lasts until
        // showResult or another screen replaces it.
        editScreen(context, Screen.RESULT)
                .putBoolean("busy", true)
                .putString("message", cleanMessage(message))
                .putLong("messageUntil", 0)
                .apply();
    }

    public static void showResult(Context context, String message) {
        editScreen(context, Screen.RESULT)
                .putBoolean("busy", false)
                .putString("message", cleanMessage(message))
                .putLong("messageUntil", System.currentTimeMillis() + RESULT_DURATION_MILLIS)
                .apply();
    }

    public static int selectedIcon(Screen screen) {
        // 0 and 1 mark the status and food icons; -1 means no icon is highlighted.
        return switch (screen) {
            case STATUS -> 0;
            case FOOD -> 1;
            case HOME, RESULT -> -1;
        };
    }

    private static SharedPreferences.Editor editScreen(Context context, Screen screen) {
        // Every screen change starts from a cleared busy flag, message and deadline; callers then
        // add their own values before apply.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("screen", screen.name())
                .putBoolean("busy", false)
                .putString("message", "")
                .putLong("messageUntil", 0);
    }

    private static Screen parseScreen(String rawValue) {
        try {
            // A null value becomes "null" and, like any unknown name, fails valueOf and falls back
            // to HOME.
            return Screen.valueOf(String.valueOf(rawValue).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Screen.HOME;
        }
    }

    private static String cleanMessage(String value) {
        // Control characters turn into spaces before trimming, so "ok\n" becomes "OK"; the result
        // is capped at 48 characters.
        String cleaned = (value == null ? "" : value)
                .replaceAll("[\\p{Cntrl}]", " ")
                .trim()
                .toUpperCase(Locale.ROOT);
        return cleaned.substring(0, Math.min(cleaned.length(), 48));
    }
}
