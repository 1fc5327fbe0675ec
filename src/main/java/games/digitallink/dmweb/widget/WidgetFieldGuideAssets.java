/*
 * Prefetches Field Guide assets in the background, but only for the entries on the Field Guide
 * page currently shown on the status screen. refreshAsync works out the visible slice of eight
 * entries. It skips keys that are still inside their back-off window or already being fetched, and
 * hands the rest to a three-thread daemon pool. refreshOne fetches one asset and records when it
 * may next be checked. On success that is the revalidate interval and on failure one minute, and
 * all widgets are redrawn when the asset was new or changed. IN_FLIGHT and NEXT_REFRESH are shared
 * across calls and worker threads and are keyed by the field guide cache key.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background asset prefetch limited to the visible Status Field Guide page. */
final class WidgetFieldGuideAssets {
    /**
     * Daemon threads, so idle workers do not keep the process's JVM from exiting; at most three
     * fetches run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "dmweb-widget-field-guide");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keys whose fetch is queued or running; Set.add returns false on a duplicate, so one asset is
     * never queued twice.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Earliest wall-clock time each key may be fetched again; an absent key reads as 0, so it is
     * eligible at once.
     */
    private static final Map<String, Long> NEXT_REFRESH = new ConcurrentHashMap<>();
    private static final String TAG = "DmWebWidgetGuide";
    private static final long RETRY_MILLIS = 60_000L;

    private WidgetFieldGuideAssets() {}

    static void refreshAsync(
            Context context,
            WidgetSnapshot snapshot,
            WidgetUiState state
    ) {
        // Prefetch only when status page index 3 is shown and there is something to list; every
        // other state returns without work.
        if (snapshot.fieldGuideEntries.isEmpty()
                || state.screen != WidgetUiState.Screen.STATUS
                || state.statusPage != 3) {
            return;
        }
        // The application context is captured so queued tasks do not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        int perPage = 8;
        // Ceiling division: 17 entries give (17 + 7) / 8 = 3 pages.
        int totalPages = Math.max(1, (snapshot.fieldGuideEntries.size() + perPage - 1) / perPage);
        // floorMod wraps any page number into range: with 3 pages, -1 becomes 2 and 4 becomes 1;
        // page 2 then yields first 16 and last min(17, 24) = 17.
        int pageIndex = Math.floorMod(state.fieldGuidePage, totalPages);
        int first = pageIndex * perPage;
        int last = Math.min(snapshot.fieldGuideEntries.size(), first + perPage);
        for (WidgetSnapshot.FieldGuideEntry entry : snapshot.fieldGuideEntries.subList(first, last)) {
            String key = WidgetAssetFetcher.fieldGuideCacheKey(
                    snapshot.fieldGuideRosterId, entry.asset());
            // The back-off check comes first; add then claims the key atomically, and if it fails
            // another call already owns the fetch.
            if (now < NEXT_REFRESH.getOrDefault(key, 0L) || !IN_FLIGHT.add(key)) {
                continue;
            }
            EXECUTOR.execute(() -> refreshOne(app, snapshot.fieldGuideRosterId, entry, key));
        }
    }

    private static void refreshOne(
            Context context,
            String rosterId,
            WidgetSnapshot.FieldGuideEntry entry,
            String key
    ) {
        try {
            // Read before fetching, so null means the asset was not stored before this fetch.
            File cached = WidgetAssetFetcher.storedFieldGuideAsset(context, rosterId, entry);
            WidgetAssetFetcher.FetchResult result =
                    WidgetAssetFetcher.fetchFieldGuide(context, rosterId, entry);
            NEXT_REFRESH.put(key, System.currentTimeMillis() + WidgetAssetFetcher.REVALIDATE_INTERVAL_MS);
            // Redraw only when the asset was stored for the first time or its content changed.
            if (cached == null || result.changed()) DmWebWidgetProvider.updateAll(context);
        } catch (Exception error) {
            NEXT_REFRESH.put(key, System.currentTimeMillis() + RETRY_MILLIS);
            Log.d(TAG, "Field Guide asset deferred for "
                    + rosterId + "/" + entry.asset() + ": " + error.getMessage());
        } finally {
            // Released on both success and failure, otherwise the key would be skipped forever.
            IN_FLIGHT.remove(key);
        }
    }
}
