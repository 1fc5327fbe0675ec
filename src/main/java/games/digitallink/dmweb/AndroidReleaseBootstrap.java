/*
 * Intercepts WebView requests on the configured origin and answers two targets from APK assets
 * instead of the network: a bootstrap HTML page at the base path plus DIRECTORY plus "/", and a
 * push service worker script. The constructor derives the app base directory once, and route
 * checks the document target first, then the worker targets. It returns null for everything else
 * so the WebView loads it normally. Non-GET requests to a pinned target get 405, and asset
 * failures get 503 with a blocked marker header, never a network fallback. The static classifiers
 * work on plain strings and compare origins by scheme, host and effective port.
 */
package games.digitallink.dmweb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Centralizes APK-pinned Android release updater assets. */
final class AndroidReleaseBootstrap {
    static final String DIRECTORY = "__android_release_bootstrap__";
    static final String HTML_ASSET = "android-release-bootstrap/bootstrap.html";
    static final String WORKER_ASSET = "android-release-bootstrap/push-sw.js";
    /**
     * 512 * 1024 = 524288 bytes, the limit passed to StreamReader.readUtf8 when reading the pinned
     * HTML.
     */
    static final int MAX_HTML_BYTES = 512 * 1024;

    private static final String TAG = "DmWebReleaseBootstrap";

    private final Context context;
    private final Uri configuredOrigin;
    private final String appBasePath;
    private final String bootstrapPath;

    AndroidReleaseBootstrap(Context context, Uri configuredOrigin) {
        this.context = context.getApplicationContext();
        this.configuredOrigin = configuredOrigin;
        this.appBasePath = normalizedDirectoryPath(configuredOrigin == null
                ? null : configuredOrigin.getPath());
        this.bootstrapPath = appBasePath + DIRECTORY + "/";
    }

    String loadPinnedHtml() throws Exception {
        try (InputStream input = context.getAssets().open(HTML_ASSET)) {
            return StreamReader.readUtf8(input, MAX_HTML_BYTES);
        }
    }

    Uri bootstrapUri(Uri originalUri) {
        Uri.Builder builder = configuredOrigin.buildUpon()
                .path(bootstrapPath)
                .clearQuery()
                .fragment(null);
        // The query is copied still encoded, so escapes in the original URL are kept byte for
        // byte.
        if (originalUri != null && originalUri.getEncodedQuery() != null) {
            builder.encodedQuery(originalUri.getEncodedQuery());
        }
        return builder.build();
    }

    WebResourceResponse route(Uri uri) {
        return route(uri, "GET");
    }

    /**
     * A null return means no interception, so the WebView fetches the request itself. The document
     * target is checked before the worker targets.
     */
    WebResourceResponse route(Uri uri, String method) {
        WebResourceResponse documentResponse =
                routePinnedDocument(uri, method);
        if (documentResponse != null) return documentResponse;

        WorkerRequestDecision decision = classifyWorkerRequest(
                configuredOrigin == null ? null : configuredOrigin.toString(),
                uri == null ? null : uri.toString(),
                method
        );
        if (decision == WorkerRequestDecision.PASS_THROUGH) return null;
        if (decision == WorkerRequestDecision.BLOCK_METHOD) {
            return blockedWorkerResponse(405, "Method Not Allowed");
        }
        // The stream is handed unread to the response, so it is not closed here.
        try {
            InputStream stream = context.getAssets().open(WORKER_ASSET);
            return new WebResourceResponse(
                    "text/javascript",
                    "UTF-8",
                    200,
                    "OK",
                    workerHeaders(),
                    stream
            );
        } catch (Exception error) {
            Log.e(TAG, "Unable to open APK-pinned release worker", error);
            return blockedWorkerResponse(503, "Pinned Worker Unavailable");
        }
    }

    /**
     * Same worker decision as route, with the method fixed to GET, so only SERVE_PINNED counts as
     * true.
     */
    static boolean shouldServeWorker(Uri configuredOrigin, Uri requestUri) {
        return classifyWorkerRequest(
                configuredOrigin == null ? null : configuredOrigin.toString(),
                requestUri == null ? null : requestUri.toString(),
                "GET"
        ) == WorkerRequestDecision.SERVE_PINNED;
    }

    static WorkerRequestDecision classifyWorkerRequest(
            String originText,
            String requestText,
            String method
    ) {
        URI origin = parseUri(originText);
        URI request = parseUri(requestText);
        // A missing, blank or unparseable origin or request fails sameOrigin and is left alone.
        if (!sameOrigin(origin, request)) return WorkerRequestDecision.PASS_THROUGH;
        String appBase = normalizedDirectoryPath(origin.getPath());
        String path = normalizedRequestPath(request.getPath());
        // Two exact paths qualify. For base "/app/" they are
        // "/app/__android_release_bootstrap__/push-sw.js" and "/app/push-sw.js". getPath excludes
        // the query, so "?v=2" still matches, but a trailing slash does not.
        boolean workerTarget =
                (appBase + DIRECTORY + "/push-sw.js").equals(path) ||
                (appBase + "push-sw.js").equals(path);
        if (!workerTarget) return WorkerRequestDecision.PASS_THROUGH;
        // Methods compare case-insensitively, so "get" is served; a null method becomes "" and is
        // blocked with 405.
        return "GET".equalsIgnoreCase(method == null ? "" : method)
                ? WorkerRequestDecision.SERVE_PINNED
                : WorkerRequestDecision.BLOCK_METHOD;
    }

    private WebResourceResponse routePinnedDocument(Uri uri, String method) {
        WorkerRequestDecision decision = classifyDocumentRequest(
                configuredOrigin == null ? null : configuredOrigin.toString(),
                uri == null ? null : uri.toString(),
                method
        );
        if (decision == WorkerRequestDecision.PASS_THROUGH) return null;
        if (decision == WorkerRequestDecision.BLOCK_METHOD) {
            return blockedDocumentResponse(405, "Method Not Allowed");
        }
        try {
            String html = loadPinnedHtml();
            return new WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    documentHeaders(),
                    new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))
            );
        } catch (Exception error) {
            Log.e(TAG, "Unable to open APK-pinned release bootstrap document", error);
            return blockedDocumentResponse(503, "Pinned Bootstrap Unavailable");
        }
    }

    static WorkerRequestDecision classifyDocumentRequest(
            String originText,
            String requestText,
            String method
    ) {
        URI origin = parseUri(originText);
        URI request = parseUri(requestText);
        if (!sameOrigin(origin, request)) return WorkerRequestDecision.PASS_THROUGH;
        String appBase = normalizedDirectoryPath(origin.getPath());
        String path = normalizedRequestPath(request.getPath());
        // Only the directory with its trailing slash is the document;
        // "/app/__android_release_bootstrap__" without the slash passes through here, though
        // isProtectedUpdaterUrl still reports it.
        if (!(appBase + DIRECTORY + "/").equals(path)) {
            return WorkerRequestDecision.PASS_THROUGH;
        }
        return "GET".equalsIgnoreCase(method == null ? "" : method)
                ? WorkerRequestDecision.SERVE_PINNED
                : WorkerRequestDecision.BLOCK_METHOD;
    }

    boolean isProtectedUpdaterUri(Uri uri) {
        return isProtectedUpdaterUrl(
                configuredOrigin == null ? null : configuredOrigin.toString(),
                uri == null ? null : uri.toString()
        );
    }

    /**
     * Wider than the routing checks: it covers the bare directory, any path below it, and the
     * base-level push-sw.js, and it ignores the method.
     */
    static boolean isProtectedUpdaterUrl(String originText, String urlText) {
        URI origin = parseUri(originText);
        URI request = parseUri(urlText);
        if (!sameOrigin(origin, request)) return false;
        String appBase = normalizedDirectoryPath(origin.getPath());
        String bootstrapDirectory = appBase + DIRECTORY;
        String path = normalizedRequestPath(request.getPath());
        return path.equals(bootstrapDirectory) ||
                path.startsWith(bootstrapDirectory + "/") ||
                path.equals(appBase + "push-sw.js");
    }

    /**
     * Example: " app " trims to "app", then becomes "/app/". Repeated slashes are not collapsed.
     */
    static String normalizedDirectoryPath(String path) {
        String raw = (path == null ? "" : path).trim();
        if (raw.isBlank()) return "/";
        if (!raw.startsWith("/")) raw = "/" + raw;
        if (!raw.endsWith("/")) raw += "/";
        return raw;
    }

    private Map<String, String> workerHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Type", "text/javascript; charset=utf-8");
        // Lets the worker served from the bootstrap subdirectory claim a scope as wide as the app
        // base, which a browser would otherwise limit to the script's own directory.
        headers.put("Service-Worker-Allowed", appBasePath);
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("X-DMWeb-Android-Updater", "apk-pinned");
        return headers;
    }

    private Map<String, String> documentHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Type", "text/html; charset=utf-8");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("X-DMWeb-Android-Updater", "apk-pinned");
        return headers;
    }

    /**
     * documentHeaders builds a fresh map each call, so overwriting the marker here does not affect
     * successful responses; put on an existing key keeps its position in the LinkedHashMap.
     */
    private WebResourceResponse blockedDocumentResponse(int status, String reason) {
        Map<String, String> headers = documentHeaders();
        headers.put("X-DMWeb-Android-Updater", "apk-pinned-blocked");
        return new WebResourceResponse(
                "text/html",
                "UTF-8",
                status,
                reason,
                headers,
                new ByteArrayInputStream(
                        "<!doctype html><title>Pinned bootstrap unavailable</title>"
                                .getBytes(StandardCharsets.UTF_8)
                )
        );
    }

    private WebResourceResponse blockedWorkerResponse(int status, String reason) {
        Map<String, String> headers = workerHeaders();
        headers.put("X-DMWeb-Android-Updater", "apk-pinned-blocked");
        return new WebResourceResponse(
                "text/javascript",
                "UTF-8",
                status,
                reason,
                headers,
                new ByteArrayInputStream(
                        "/* APK-pinned updater unavailable; network fallback blocked. */"
                                .getBytes(StandardCharsets.UTF_8)
                )
        );
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text; mapping that to null makes the
     * caller pass the request through.
     */
    private static URI parseUri(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return URI.create(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String normalizedRequestPath(String path) {
        return path == null || path.isBlank() ? "/" : path;
    }

    /**
     * Only scheme, host and port are compared; user info, path and query are ignored, and the
     * origin must carry both a scheme and a host.
     */
    private static boolean sameOrigin(URI origin, URI request) {
        return origin != null && request != null &&
                origin.getScheme() != null &&
                origin.getScheme().equalsIgnoreCase(request.getScheme()) &&
                origin.getHost() != null &&
                origin.getHost().equalsIgnoreCase(request.getHost()) &&
                effectivePort(origin) == effectivePort(request);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        return -1;
    }

    enum WorkerRequestDecision {
        PASS_THROUGH,
        SERVE_PINNED,
        BLOCK_METHOD
    }
}
