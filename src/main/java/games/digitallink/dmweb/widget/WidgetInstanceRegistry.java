/*
 * Keeps a persisted set of widget IDs that finished configuration, stored as a string set in
 * shared preferences, and checks it against the IDs AppWidgetManager reports for
 * DmWebWidgetProvider. The public queries go through activeConfiguredIds, which reads the set,
 * drops IDs no longer installed and writes the pruned set back when it shrank. markConfigured
 * accepts only IDs that are currently installed. The public methods are synchronized on the class
 * so that their read-modify-write sequences do not interleave.
 */
package games.digitallink.dmweb.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Persists the IDs of configured DmWeb widgets. A configured ID is removed only by markDeleted
 * or when reconciliation against the installed widget IDs shows that it is gone.
 */
public final class WidgetInstanceRegistry {
    private static final String PREFS = "dmweb_widget_instances";
    private static final String CONFIGURED_IDS_KEY = "configuredIds";

    private WidgetInstanceRegistry() {}

    /**
     * True once at least one stored ID is still installed; the query may also rewrite the stored
     * set.
     */
    public static synchronized boolean hasConfiguredWidget(Context context) {
        return activeConfiguredIds(context).length > 0;
    }

    /**
     * True when any still-installed configured ID differs from candidateId.
     */
    public static synchronized boolean hasAnotherConfiguredWidget(Context context, int candidateId) {
        return hasAnotherConfiguredWidget(activeConfiguredIds(context), candidateId);
    }

    /**
     * Example: [4] with candidate 4 gives false, [4, 9] gives true, and null or empty gives false.
     */
    static boolean hasAnotherConfiguredWidget(int[] configuredIds, int candidateId) {
        if (configuredIds == null) return false;
        for (int id : configuredIds) {
            if (id != candidateId) return true;
        }
        return false;
    }

    public static synchronized boolean markConfigured(Context context, int appWidgetId) {
        // An invalid ID or one not among the installed IDs returns false and leaves the store
        // unchanged.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                || !contains(installedWidgetIds(context), appWidgetId)) {
            return false;
        }
        // A TreeSet, so re-marking an ID already stored has no effect.
        Set<Integer> ids = readConfiguredIds(context);
        ids.add(appWidgetId);
        writeConfiguredIds(context, ids);
        return true;
    }

    public static synchronized void markDeleted(Context context, int[] deletedIds) {
        Set<Integer> configured = readConfiguredIds(context);
        // With null deletedIds the set is still written back, which drops unparseable and invalid
        // entries found on read.
        if (deletedIds != null) {
            for (int id : deletedIds) configured.remove(id);
        }
        writeConfiguredIds(context, configured);

    }

    /** Removes all stored configured widget IDs. */
    public static synchronized void clear(Context context) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Keeps only configured IDs that are still installed, distinct and sorted. */
    static int[] reconcileConfiguredIds(int[] configuredIds, int[] installedIds) {
        // If either side is empty the result is empty, so with no widget installed every stored ID
        // is discarded.
        if (configuredIds == null || configuredIds.length == 0
                || installedIds == null || installedIds.length == 0) return new int[0];
        Set<Integer> installed = new HashSet<>();
        for (int id : installedIds) installed.add(id);
        // Example: configured [7, 3, 7, 5] and installed [5, 7] give [5, 7].
        return Arrays.stream(configuredIds)
                .filter(installed::contains)
                .distinct()
                .sorted()
                .toArray();
    }

    private static int[] activeConfiguredIds(Context context) {
        // Already distinct and sorted because it comes from a TreeSet, so comparing it with the
        // reconciled result detects only removed IDs.
        int[] raw = readConfiguredIds(context).stream().mapToInt(Integer::intValue).sorted().toArray();
        int[] active = reconcileConfiguredIds(raw, installedWidgetIds(context));
        // Writes only when pruning removed something, avoiding a preferences write on every query.
        if (!Arrays.equals(raw, active)) {
            Set<Integer> next = new TreeSet<>();
            for (int id : active) next.add(id);
            writeConfiguredIds(context, next);
        }
        return active;
    }

    private static int[] installedWidgetIds(Context context) {
        // IDs of every widget currently placed for this provider.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, DmWebWidgetProvider.class));
    }

    private static Set<Integer> readConfiguredIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<Integer> ids = new TreeSet<>();
        // The returned set is only iterated and never modified, as SharedPreferences requires.
        Set<String> raw = prefs.getStringSet(CONFIGURED_IDS_KEY, Collections.emptySet());
        for (String value : raw) {
            try {
                int id = Integer.parseInt(value);
                // INVALID_APPWIDGET_ID is filtered on read as well as rejected by markConfigured.
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) ids.add(id);
            } catch (NumberFormatException ignored) {
                // Unparseable entries are skipped.
            }
        }
        return ids;
    }

    private static void writeConfiguredIds(Context context, Set<Integer> ids) {
        // A fresh set is built on each write rather than reusing the one read from preferences.
        Set<String> raw = new HashSet<>();
        for (int id : ids) raw.add(String.valueOf(id));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(CONFIGURED_IDS_KEY, raw)
                .apply();
    }

    private static boolean contains(int[] ids, int value) {
        if (ids == null) return false;
        for (int id : ids) if (id == value) return true;
        return false;
    }
}
