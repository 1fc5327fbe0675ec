/*
 * Fetches dmweb-release.json from a base URL and checks it with ReleaseManifestVerifier. It then
 * confirms that the manifest's basePath and entrypoint match the URL's path and evaluates its
 * requirements against the device through WebReleaseCompatibility. Network and HTTP problems
 * produce an "unavailable" result, while parse, verification and route problems produce a
 * "blocked" result. currentEnvironment feeds both that evaluation and runtimeContractJson, which
 * exposes the same environment as JSON.
 */
package games.digitallink.dmweb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import games.digitallink.dmweb.widget.WidgetSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded HTTP preflight for a remote release.
 *
 * <p>Fetches dmweb-release.json under the given base URL, verifies it and evaluates its
 * requirements against the current shell environment.</p>
 */
final class RemoteReleasePreflight {
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 4000;
    /**
     * Caps the manifest body at 256 KiB through StreamReader. A larger body throws and is reported
     * as "manifest-unavailable".
     */
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;

    private RemoteReleasePreflight() {}

    static WebReleaseCompatibility.Result check(Context context, String baseUrl) {
        HttpURLConnection connection = null;
        try {
            final URL base = new URL(ensureTrailingSlash(baseUrl));
            connection = (HttpURLConnection) new URL(base, "dmweb-release.json").openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status is reported as, for example,
            // "manifest-http-302".
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return WebReleaseCompatibility.Result.unavailable("manifest-http-" + code);
            }
            final String body;
            try (InputStream in = connection.getInputStream()) {
                body = StreamReader.readUtf8(in, MAX_MANIFEST_BYTES);
            }
            // This inner catch turns body-level errors into "blocked". The outer catch handles URL
            // and I/O errors as "unavailable".
            try {
                final JSONObject manifest = new JSONObject(body);
                final ReleaseManifestVerifier.Verification verification =
                        ReleaseManifestVerifier.verify(manifest);
                if (!verification.valid) {
                    return WebReleaseCompatibility.Result.blocked(verification.reason);
                }
                final String expectedPath = normalizedPath(new URL(ensureTrailingSlash(baseUrl)).getPath());
                if (!expectedPath.equals(manifest.getString("basePath"))
                        || !expectedPath.equals(manifest.getString("entrypoint"))) {
                    return WebReleaseCompatibility.Result.blocked("manifest-route");
                }
                return WebReleaseCompatibility.evaluate(parseRequirement(manifest),
                        currentEnvironment(context));
            } catch (Exception error) {
                return WebReleaseCompatibility.Result.blocked("manifest-invalid");
            }
        } catch (Exception error) {
            return WebReleaseCompatibility.Result.unavailable("manifest-unavailable");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static WebReleaseCompatibility.Environment currentEnvironment(Context context) {
        return new WebReleaseCompatibility.Environment(
                22,
                currentWebViewMajor(),
                WebReleaseCompatibility.CAPABILITIES,
                WebReleaseCompatibility.WIDGET_SCHEMA_VERSION,
                WidgetSession.getOrCreateDeviceId(context.getApplicationContext(), ""));
    }

    /**
     * Falls back to "{}" if building the JSON throws.
     */
    static String runtimeContractJson(Context context) {
        final WebReleaseCompatibility.Environment environment = currentEnvironment(context);
        try {
            JSONObject object = new JSONObject();
            JSONArray capabilities = new JSONArray();
            for (String capability : environment.capabilities) capabilities.put(capability);
            object.put("shellVersionCode", environment.shellVersionCode);
            object.put("webViewMajor", environment.webViewMajor);
            object.put("capabilities", capabilities);
            object.put("widgetSchemaVersion", environment.widgetSchemaVersion);
            object.put("cohortSeed", environment.cohortSeed);
            return object.toString();
        } catch (Exception error) {
            return "{}";
        }
    }

    /**
     * Keeps the digits before the first dot and drops everything from the first non-digit.
     * "120.0.6099.43" gives 120 and "7b.1" gives 7, while "", "abc" and "-5" leave no digits and
     * give 0.
     */
    static int parseWebViewMajor(String versionName) {
        final String version = (versionName == null ? "" : versionName).trim();
        final int dot = version.indexOf('.');
        final String major = dot >= 0 ? version.substring(0, dot) : version;
        try {
            return Math.max(0, Integer.parseInt(major.replaceAll("[^0-9].*$", "")));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int currentWebViewMajor() {
        final PackageInfo info = WebView.getCurrentWebViewPackage();
        return parseWebViewMajor(info == null ? "" : info.versionName);
    }

    private static WebReleaseCompatibility.Requirement parseRequirement(JSONObject manifest)
            throws Exception {
        // The same schema check as the verifier, repeated because this method reads schema 2
        // fields.
        if (manifest.getInt("schemaVersion") != 2) {
            throw new IllegalArgumentException("unsupported manifest schema");
        }
        JSONArray rawCapabilities = manifest.getJSONArray("requiredCapabilities");
        // A LinkedHashSet keeps the manifest order, and its add() returning false detects a
        // repeated capability.
        Set<String> capabilities = new LinkedHashSet<>();
        for (int index = 0; index < rawCapabilities.length(); index++) {
            if (!capabilities.add(rawCapabilities.getString(index))) {
                throw new IllegalArgumentException("duplicate release capability");
            }
        }
        JSONObject rollout = manifest.getJSONObject("rollout");
        return new WebReleaseCompatibility.Requirement(
                manifest.getInt("minShellVersionCode"),
                manifest.getInt("minWebViewMajor"),
                capabilities,
                manifest.getInt("widgetSchemaVersion"),
                rollout.getInt("basisPoints"),
                rollout.getString("salt"));
    }

    private static String ensureTrailingSlash(String value) {
        final String trimmed = (value == null ? "" : value).trim();
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    /**
     * Forces a leading and trailing slash, so "" becomes "/" and "app" becomes "/app/".
     */
    private static String normalizedPath(String value) {
        String path = (value == null ? "" : value).trim();
        if (!path.startsWith("/")) path = "/" + path;
        return path.endsWith("/") ? path : path + "/";
    }
}
