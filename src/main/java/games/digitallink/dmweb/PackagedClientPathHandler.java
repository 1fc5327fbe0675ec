/*
 * Serves files packaged in the APK's assets to the WebView, but only for requests from the
 * application's own origin and only for files on an allow-list. route checks the embedded guard
 * and the origin, then picks a handler by URL path. One handler, built by entrypoint, serves a
 * fixed pair of entry files; the other, built by bundles, takes its allow-list from the packaged
 * manifest. Each handler normalizes the relative path, adds its prefix, checks the allow-list, and
 * opens the asset with a MIME type chosen from its extension.
 */
package games.digitallink.dmweb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackagedClientPathHandler implements WebViewAssetLoader.PathHandler {
    private static final String TAG = "DmWebPackagedClient";
    static final String ENTRY_URL_PATH = "/__android__/";
    static final String BUNDLE_URL_PATH = "/assets/";
    static final String CANONICAL_BATTLE_SKILLS_URL_PATH = "/canonical-battle-skills.json";
    private static final String MANIFEST_ASSET = "android-client-manifest.json";
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;

    private final Context context;
    private final String assetPrefix;
    /**
     * Full asset paths, including assetPrefix, that handle may open; any path outside this set
     * yields null.
     */
    private final Set<String> allowedAssets;

    /**
     * Allows only the two root files, with an empty prefix, so "index.html" opens the asset
     * "index.html".
     */
    static PackagedClientPathHandler entrypoint(Context context) {
        return new PackagedClientPathHandler(
                context,
                "",
                Set.of(
                        "index.html",
                        "canonical-battle-skills.json"));
    }

    /**
     * The allow-list holds manifest paths that begin with "assets/"; if the manifest can't be
     * read, the list is empty and this handler serves nothing.
     */
    static PackagedClientPathHandler bundles(Context context) {
        Set<String> files = loadManifestFiles(context, "assets/");
        return new PackagedClientPathHandler(context, "assets/", files);
    }

    /**
     * Serves packaged content only from the exact WebView application origin.
     * Remote and root requests fall through to the normal WebView behavior.
     */
    static WebResourceResponse route(boolean embeddedGuardValid,
            Uri applicationOrigin,
            Uri requestedUrl,
            PackagedClientPathHandler entrypointHandler,
            PackagedClientPathHandler bundleHandler) {
        if (!embeddedGuardValid) return null;
        if (!shouldServePackagedRequest(
                embeddedGuardValid,
                sameOrigin(applicationOrigin, requestedUrl))) return null;
        String requestedPath = requestedUrl.getPath();
        if (requestedPath == null) return null;
        // Example: /__android__/index.html reaches the entry handler as "index.html", while
        // /assets/app.js reaches the bundle handler as "app.js" and must match "assets/app.js" in
        // the manifest set.
        if (requestedPath.startsWith(ENTRY_URL_PATH)) {
            return entrypointHandler.handle(
                    requestedPath.substring(ENTRY_URL_PATH.length()));
        }
        // The full path is passed with its leading slash; normalizeRelativePath strips it, giving
        // "canonical-battle-skills.json".
        if (requestedPath.equals(CANONICAL_BATTLE_SKILLS_URL_PATH)) {
            return entrypointHandler.handle(requestedPath);
        }
        if (requestedPath.startsWith(BUNDLE_URL_PATH)) {
            return bundleHandler.handle(
                    requestedPath.substring(BUNDLE_URL_PATH.length()));
        }
        // Any other path returns null, so the WebView loads it the normal way.
        return null;
    }

    private PackagedClientPathHandler(
            Context context,
            String assetPrefix,
            Set<String> allowedAssets) {
        // Keeping the application context avoids holding on to a shorter-lived context such as an
        // activity.
        this.context = context.getApplicationContext();
        this.assetPrefix = assetPrefix;
        // Copied into an unmodifiable set, so later changes to the caller's set don't alter what
        // is served.
        this.allowedAssets =
                Collections.unmodifiableSet(new HashSet<>(allowedAssets));
    }

    @Override
    public WebResourceResponse handle(String path) {
        // A null from normalization, a path absent from the allow-list, or a failed open all
        // return null, so the WebView falls back to its normal loading.
        String normalized = normalizeRelativePath(path);
        if (normalized == null) return null;
        String assetPath = assetPrefix + normalized;
        if (!allowedAssets.contains(assetPath)) return null;
        try {
            // The stream is left open and handed to the WebResourceResponse for the WebView to
            // read.
            InputStream stream = context.getAssets().open(assetPath);
            return new WebResourceResponse(
                    mimeType(assetPath),
                    "UTF-8",
                    stream);
        } catch (Exception error) {
            Log.e(TAG, "Unable to open packaged client asset " + assetPath, error);
            return null;
        }
    }

    /**
     * Example: " \js\app.js?v=2#top " is trimmed, backslashes become slashes, the query and
     * fragment are cut and leading slashes removed, giving "js/app.js". A result that is blank,
     * contains ".." or "//", or has a character other than letters, digits, dot, underscore,
     * slash, space, parentheses and hyphen gives null.
     */
    static String normalizeRelativePath(String value) {
        if (value == null) return null;
        String text = value.trim().replace('\\', '/');
        int query = text.indexOf('?');
        if (query >= 0) text = text.substring(0, query);
        int fragment = text.indexOf('#');
        if (fragment >= 0) text = text.substring(0, fragment);
        while (text.startsWith("/")) text = text.substring(1);
        if (text.isBlank()
                || text.contains("..")
                || text.contains("//")
                || !text.matches("[A-Za-z0-9._/ ()-]+")) {
            return null;
        }
        return text;
    }

    private static boolean sameOrigin(Uri left, Uri right) {
        return left != null
                && right != null
                && left.getScheme() != null
                && left.getScheme().equalsIgnoreCase(right.getScheme())
                && left.getHost() != null
                && left.getHost().equalsIgnoreCase(right.getHost())
                && effectivePort(left) == effectivePort(right);
    }

    private static int effectivePort(Uri uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        // Two URIs with no port and a scheme other than http or https both give -1, so they
        // compare equal on port.
        return -1;
    }

    static String mimeType(String path) {
        // A null path becomes "null" and falls through to application/octet-stream; lower-casing
        // with Locale.ROOT lets "APP.JS" map to text/javascript.
        String name = String.valueOf(path).toLowerCase(Locale.ROOT);
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js") || name.endsWith(".mjs")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".wasm")) return "application/wasm";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    private static Set<String> loadManifestFiles(Context context, String prefix) {
        try (InputStream stream = context.getAssets().open(MANIFEST_ASSET)) {
            String json = StreamReader.readUtf8(stream, MAX_MANIFEST_BYTES);
            // Reads a "files" array of objects, each with a "path" string; if the array is
            // missing, the set is empty.
            JSONArray files = new JSONObject(json).optJSONArray("files");
            HashSet<String> paths = new HashSet<>();
            if (files == null) return paths;
            for (int index = 0; index < files.length(); index++) {
                // Entries that aren't objects become "", which fails the prefix check below.
                String path = files.optJSONObject(index) == null
                        ? ""
                        : files.optJSONObject(index).optString("path", "");
                if (!path.startsWith(prefix)) continue;
                // The raw path, not the normalized one, is stored, and it must equal the
                // assetPrefix + normalized key that handle looks up.
                if (normalizeRelativePath(path) != null) paths.add(path);
            }
            return paths;
        } catch (Exception error) {
            Log.e(TAG, "Unable to read " + MANIFEST_ASSET, error);
            return Set.of();
        }
    }

    static boolean shouldServePackagedRequest(
            boolean embeddedGuardValid,
            boolean sameApplicationOrigin) {
        return embeddedGuardValid && sameApplicationOrigin;
    }
}
