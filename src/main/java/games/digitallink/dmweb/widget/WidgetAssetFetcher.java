/*
 * Downloads widget images into app-private storage and reuses them between refreshes. Each public
 * fetch method builds a cache key from the kind of asset and its signature or path, and fetchPath
 * hashes that key into a file name, serves the stored file while its last check is under five
 * minutes old, and otherwise makes a conditional request. A new body is written to a ".part" file,
 * checked for size and decodability, and swapped in only when its bytes differ. Per-file ETag,
 * Last-Modified and check times live in a SharedPreferences file keyed by the same hash, and
 * storedAsset and shouldRevalidate read that state without any network access.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class WidgetAssetFetcher {
    private static final int MAX_ASSET_BYTES = 3 * 1024 * 1024;
    private static final String CACHE_PREFS = "dmweb_widget_asset_cache";
    static final long REVALIDATE_INTERVAL_MS = 5L * 60L * 1000L;
    private static final long REVALIDATE_RETRY_MS = 60L * 1000L;

    private WidgetAssetFetcher() {
    }

    public static FetchResult fetch(Context context, WidgetSnapshot.Update update) throws Exception {
        String resolved = resolveSpriteAssetPath(update.rosterId(), update.asset());
        // The signature is part of the key, so a new signature yields a new file name and forces a
        // fresh download instead of revalidating the old file.
        return fetchPath(context, resolved, "sprite|" + update.signature());
    }

    public static FetchResult fetchFieldGuide(
        Context context,
        String rosterId,
        WidgetSnapshot.FieldGuideEntry entry
    ) throws Exception {
        String resolved = resolveSpriteAssetPath(rosterId, entry.asset());
        return fetchPath(context, resolved, fieldGuideCacheKey(rosterId, entry.asset()));
    }

    /**
     * A leading "assets/" is stripped, and paths already under rosters/ or sprites/ are kept;
     * anything else is placed in the roster's folder, so "idle.png" with roster "r1" becomes
     * "assets/rosters/r1/idle.png".
     */
    static String resolveSpriteAssetPath(String rosterId, String asset) {
        String value = asset;
        if (value.startsWith("assets/")) {
            value = value.substring("assets/".length());
        }
        if (value.startsWith("rosters/") || value.startsWith("sprites/")) {
            return "assets/" + value;
        }
        return "assets/rosters/" + rosterId + "/" + value;
    }

    static File storedFieldGuideAsset(
        Context context,
        String rosterId,
        WidgetSnapshot.FieldGuideEntry entry
    ) throws Exception {
        return storedAsset(context, fieldGuideCacheKey(rosterId, entry.asset()));
    }

    static String fieldGuideCacheKey(String rosterId, String asset) {
        return "field-guide|" + rosterId + "|" + asset;
    }

    public static FetchResult fetchFrame(Context context, WidgetSnapshot.Update update) throws Exception {
        return fetchPath(context, update.frameAsset(), "frame|" + update.frameSignature());
    }

    public static FetchResult fetchGameplayBackground(
        Context context,
        WidgetSnapshot.Update update
    ) throws Exception {
        return fetchPath(
            context,
            update.gameplayBackground(),
            "gameplay-background|" + update.gameplayBackgroundSignature()
        );
    }

    private static FetchResult fetchPath(Context context, String path, String cacheKey) throws Exception {
        File directory = new File(context.getFilesDir(), "widget-sprites");
        // The second isDirectory check covers another caller creating the folder between the first
        // check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Cannot create widget asset storage");
        }
        String fileName = sha256(cacheKey);
        File target = new File(directory, fileName + ".img");
        boolean cached = isUsableImage(target);
        long now = System.currentTimeMillis();
        // A usable file checked within the interval is returned with changed=false and no request
        // is made.
        if (cached && !shouldRevalidate(context, fileName, now)) {
            return new FetchResult(target, false);
        }
        String resolved = resolveUrl(path);
        HttpURLConnection connection = (HttpURLConnection) new URL(resolved).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so any 3xx reply other than a 304 for a cached file ends in
        // the non-200 exception below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "DMWebAndroidWidget/0.1");
        SharedPreferences cache = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        // Validators are only sent when a usable copy exists, since a 304 is only useful if there
        // is a file to fall back on.
        if (cached) {
            String etag = cache.getString(fileName + ".etag", "");
            String lastModified = cache.getString(fileName + ".lastModified", "");
            if (etag != null && !etag.isBlank()) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            if (lastModified != null && !lastModified.isBlank()) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
        }
        try {
            int status = connection.getResponseCode();
            // A 304 still rewrites the metadata so checkedAt moves forward and the next five
            // minutes are served from disk.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached) {
                storeResponseMetadata(cache, fileName, connection, now);
                return new FetchResult(target, false);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Widget asset HTTP " + status);
            }
            int contentLength = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, which passes this check; the
            // running total in the copy loop enforces the limit in that case.
            if (contentLength > MAX_ASSET_BYTES) {
                throw new IllegalStateException("Widget asset is too large");
            }
            File temporary = new File(directory, target.getName() + ".part");
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_ASSET_BYTES) {
                        throw new IllegalStateException("Widget asset exceeded size limit");
                    }
                    output.write(buffer, 0, read);
                }
                // Syncing before the rename makes the downloaded bytes reach storage before the
                // file takes the target's name.
                output.getFD().sync();
            } catch (Exception e) {
                temporary.delete();
                throw e;
            }
            if (!isUsableImage(temporary)) {
                temporary.delete();
                throw new IllegalStateException("Widget asset is not a decodable image");
            }
            // When nothing was cached the download always counts as changed; otherwise a
            // byte-identical body is discarded and the caller is told nothing changed.
            boolean changed = !cached || !filesEqual(target, temporary);
            if (changed) {
                if (target.exists() && !target.delete()) {
                    temporary.delete();
                    throw new IllegalStateException("Cannot replace stored widget asset");
                }
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IllegalStateException("Cannot persist widget asset");
                }
            } else {
                temporary.delete();
            }
            storeResponseMetadata(cache, fileName, connection, now);
            return new FetchResult(target, changed);
        } catch (Exception e) {
            // Retry a failed revalidation after REVALIDATE_RETRY_MS rather than the full interval.
            if (cached) {
                // Setting checkedAt to now minus 240,000 ms makes now - checkedAt reach the
                // 300,000 ms interval 60,000 ms later.
                cache.edit()
                    .putLong(fileName + ".checkedAt", now - REVALIDATE_INTERVAL_MS + REVALIDATE_RETRY_MS)
                    .apply();
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the file is missing, empty or fails to decode; it neither creates the
     * folder nor checks freshness.
     */
    static File storedAsset(Context context, String cacheKey) throws Exception {
        File directory = new File(context.getFilesDir(), "widget-sprites");
        File file = new File(directory, sha256(cacheKey) + ".img");
        return isUsableImage(file) ? file : null;
    }

    static boolean shouldRevalidate(Context context, String fileName, long now) {
        long checkedAt = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .getLong(fileName + ".checkedAt", 0L);
        // A missing or zero checkedAt always triggers a revalidation.
        return checkedAt <= 0L || now - checkedAt >= REVALIDATE_INTERVAL_MS;
    }

    private static void storeResponseMetadata(
        SharedPreferences cache,
        String fileName,
        HttpURLConnection connection,
        long now
    ) {
        // Headers missing from the response are removed rather than kept, so a stale validator is
        // not sent with the next request.
        SharedPreferences.Editor editor = cache.edit().putLong(fileName + ".checkedAt", now);
        String etag = connection.getHeaderField("ETag");
        String lastModified = connection.getHeaderField("Last-Modified");
        if (etag == null || etag.isBlank()) {
            editor.remove(fileName + ".etag");
        } else {
            editor.putString(fileName + ".etag", etag);
        }
        if (lastModified == null || lastModified.isBlank()) {
            editor.remove(fileName + ".lastModified");
        } else {
            editor.putString(fileName + ".lastModified", lastModified);
        }
        editor.apply();
    }

    private static boolean filesEqual(File left, File right) throws Exception {
        // Files of different length differ without being read; equal-length files are compared
        // chunk by chunk, requiring each pair of reads to return the same count.
        if (left.length() != right.length()) {
            return false;
        }
        try (FileInputStream leftInput = new FileInputStream(left);
             FileInputStream rightInput = new FileInputStream(right)) {
            byte[] leftBuffer = new byte[8192];
            byte[] rightBuffer = new byte[8192];
            int leftRead;
            while ((leftRead = leftInput.read(leftBuffer)) != -1) {
                int rightRead = rightInput.read(rightBuffer);
                if (leftRead != rightRead) {
                    return false;
                }
                if (!Arrays.equals(
                    Arrays.copyOf(leftBuffer, leftRead),
                    Arrays.copyOf(rightBuffer, rightRead)
                )) {
                    return false;
                }
            }
            // After the left file ends, the right one must also be at its end.
            return rightInput.read() == -1;
        }
    }

    private static boolean isUsableImage(File file) {
        // The file is fully decoded, so a truncated or non-image body is rejected even when its
        // length is positive.
        return file.isFile()
            && file.length() > 0
            && BitmapFactory.decodeFile(file.getAbsolutePath()) != null;
    }

    /**
     * The path is split on "/", blank segments from doubled or trailing slashes are dropped, and
     * each segment is percent-encoded by appendPath before being joined onto the fixed asset host,
     * so "a b.png" becomes "a%20b.png".
     */
    static String resolveUrl(String path) {
        Uri baseUri = Uri.parse("https://assets.example/");
        Uri.Builder builder = new Uri.Builder()
            .scheme(baseUri.getScheme())
            .encodedAuthority(baseUri.getEncodedAuthority());
        for (String segment : path.split("/")) {
            if (!segment.isBlank()) {
                builder.appendPath(segment);
            }
        }
        return builder.build().toString();
    }

    private static String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            // Each digest byte becomes two lowercase hex digits, giving a 64-character name that
            // stays the same for the same key.
            builder.append(String.format("%02x", item));
        }
        return builder.toString();
    }

    public record FetchResult(File file, boolean changed) {
    }
}
