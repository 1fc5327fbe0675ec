/*
 * Checks that a release manifest is internally consistent and signed by a known RSA key. verify
 * first checks the schema version, then recomputes the release id with calculateReleaseId and
 * compares it to the stored one. Next it checks the signature algorithm label and looks up the
 * public key by its id. Finally it checks the signature over the text that signingPayload builds.
 * Both builders require every value to pass cleanValue and require file URLs and capabilities to
 * be in strictly ascending order. Every outcome, including any thrown exception, comes back as a
 * Verification value rather than an exception.
 */
package games.digitallink.dmweb;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies the release id and RSA signature of release manifests. */
final class ReleaseManifestVerifier {
    static final String ALGORITHM = "RSASSA-PKCS1-v1_5-SHA256";
    static final String KEY_ID = "dmweb-rsa-28d969d6083d921b";

    /**
     * Written as the first line of every signing payload, so a signature made over some other kind
     * of text cannot match this one.
     */
    private static final String SIGNATURE_DOMAIN = "dmweb-release-manifest-signature-v1";
    private static final String PUBLIC_KEY_SPKI_BASE64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAoPaPLAHGPhqy2VMNkWc5IR2xPcjI"
                    + "9v/vontt5fw8AxGzn0lIkuWOoRce7FkA6YNpW/3e/Ze89YcNxeSxPLgwqLdHoMP6XhkV"
                    + "OQGagasWmn29EevbLifj6uAslchQam2VKXkT//JkyVkJm9m6CcVW6lOC+hfQ8VXtoQpj"
                    + "9CmkmeTCxxwMkFo0D7E+BoYeQA3iuyI3LuYAJ/HudBGzGoISb0HQt8OjV+ayltjw/lWz"
                    + "tzLFqNWv66DVRadGUUy9uwX0KV+LzIhnIslXGo9Dc1BNi9SD1Hfu7z4RxmJWqK4YC5rO"
                    + "8Wt0YpqiPo5P1f3TCKlabEam3K+yoNBA2hqbqYUdOwvcpGsxLM+rKIYh8Vl3CJRw/pZ5"
                    + "skDckW1GLux0lJC+OSdIzNxE0hH/TuFjqVcXvORAD//dTrwckIVofY+hoj36NwplqqH2"
                    + "dso4FZlerrEhBhPU4svzI7OJl/TbWRURK21i5HMTEBYPze7+DCXi9ypvvsd9CiMm6Rg+"
                    + "+a3NuY+VAgMBAAE=";

    /**
     * Maps a key id to a Base64 SubjectPublicKeyInfo (X.509) RSA public key. The one-argument
     * verify uses this map, and the two-argument overload lets callers supply another.
     */
    private static final Map<String, String> TRUSTED_KEYS = Map.of(KEY_ID, PUBLIC_KEY_SPKI_BASE64);

    private ReleaseManifestVerifier() {}

    /**
     * Verifies against the built-in key map.
     */
    static Verification verify(JSONObject manifest) {
        return verify(manifest, TRUSTED_KEYS);
    }

    /**
     * The checks run in a fixed order, and the first failure decides the reason. Any exception
     * from missing or mistyped JSON fields, an unsorted list, a forbidden character, bad Base64 or
     * a malformed key falls through to "manifest-invalid".
     */
    static Verification verify(JSONObject manifest, Map<String, String> trustedKeys) {
        try {
            if (manifest == null || manifest.getInt("schemaVersion") != 2) {
                return Verification.failed("manifest-schema");
            }
            // The release id is recomputed before the signature is checked. Because the signed
            // payload includes releaseId, a valid signature also covers the file list and
            // compatibility fields that the id hashes.
            final String expectedId = calculateReleaseId(manifest);
            if (!expectedId.equals(manifest.getString("releaseId"))) {
                return Verification.failed("manifest-release-id");
            }
            JSONObject signature = manifest.getJSONObject("signature");
            if (!ALGORITHM.equals(signature.getString("algorithm"))) {
                return Verification.failed("manifest-signature-algorithm");
            }
            String keyId = cleanValue(signature.getString("keyId"), "signature.keyId");
            // A null map or an unknown key id both end as "manifest-signature-key".
            String base64Key = trustedKeys == null ? null : trustedKeys.get(keyId);
            if (base64Key == null || base64Key.isBlank()) {
                return Verification.failed("manifest-signature-key");
            }
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
            // SHA256withRSA is the JCA name for the PKCS#1 v1.5 SHA-256 scheme named in ALGORITHM.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signingPayload(manifest).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature.getString("value")))) {
                return Verification.failed("manifest-signature");
            }
            // On success the key id and the recomputed release id are reported back to the caller.
            return Verification.verified(keyId, expectedId);
        } catch (Exception error) {
            return Verification.failed("manifest-invalid");
        }
    }

    /**
     * Builds newline-separated "name\0value" lines after the domain line, followed by one
     * "file\0url\0sha256\0size" line per file. appendField passes every value through cleanValue.
     * An empty requiredCapabilities array therefore joins to "", which is rejected here with an
     * exception.
     */
    static String signingPayload(JSONObject manifest) throws Exception {
        StringBuilder payload = new StringBuilder(SIGNATURE_DOMAIN).append('\n');
        appendField(payload, "schemaVersion", manifest.getInt("schemaVersion"));
        appendField(payload, "releaseId", manifest.getString("releaseId"));
        appendField(payload, "basePath", manifest.getString("basePath"));
        appendField(payload, "entrypoint", manifest.getString("entrypoint"));
        appendField(payload, "entrypointSha256", manifest.getString("entrypointSha256"));
        appendField(payload, "minShellVersionCode", manifest.getInt("minShellVersionCode"));
        appendField(payload, "minWebViewMajor", manifest.getInt("minWebViewMajor"));
        appendField(payload, "requiredCapabilities", joinedCapabilities(manifest));
        appendField(payload, "widgetSchemaVersion", manifest.getInt("widgetSchemaVersion"));
        JSONObject rollout = manifest.getJSONObject("rollout");
        appendField(payload, "rolloutBasisPoints", rollout.getInt("basisPoints"));
        appendField(payload, "rolloutSalt", rollout.getString("salt"));
        JSONArray files = manifest.getJSONArray("files");
        // Starts empty so that the first entry skips the order check. After that it always holds a
        // non-empty URL, because cleanValue rejects empty strings.
        String previous = "";
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String url = cleanValue(entry.getString("url"), "file.url");
            // compareTo rejects both descending and equal neighbours. For example, "a.js" followed
            // by "a.js" throws, which rules out duplicates as well.
            if (!previous.isEmpty() && previous.compareTo(url) >= 0) {
                throw new IllegalArgumentException("release files are not strictly sorted");
            }
            previous = url;
            payload.append("file").append('\0').append(url).append('\0')
                    .append(cleanValue(entry.getString("sha256"), "file.sha256")).append('\0')
                    .append(cleanValue(entry.getLong("sizeBytes"), "file.sizeBytes")).append('\n');
        }
        return payload.toString();
    }

    /**
     * Hashes "compatibility\0shell\0webview\0widget\0caps\0", then "basisPoints\0salt\n", then
     * "entrypoint\0sha\n", then the file entries joined by newlines with no trailing newline. The
     * result is returned as 64 lowercase hex digits of SHA-256.
     */
    static String calculateReleaseId(JSONObject manifest) throws Exception {
        StringBuilder payload = new StringBuilder()
                .append("compatibility").append('\0').append(manifest.getInt("minShellVersionCode"))
                .append('\0').append(manifest.getInt("minWebViewMajor")).append('\0')
                .append(manifest.getInt("widgetSchemaVersion")).append('\0')
                .append(joinedCapabilities(manifest)).append('\0');
        JSONObject rollout = manifest.getJSONObject("rollout");
        payload.append(rollout.getInt("basisPoints")).append('\0')
                .append(cleanValue(rollout.getString("salt"), "rollout.salt"))
                .append("\nentrypoint").append('\0')
                .append(cleanValue(manifest.getString("entrypointSha256"), "entrypointSha256"))
                .append('\n');
        JSONArray files = manifest.getJSONArray("files");
        String previous = "";
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String url = cleanValue(entry.getString("url"), "file.url");
            if (!previous.isEmpty() && previous.compareTo(url) >= 0) {
                throw new IllegalArgumentException("release files are not strictly sorted");
            }
            previous = url;
            // A newline is added only between file entries, so a manifest with one file ends the
            // hashed text directly after its size.
            if (index > 0) {
                payload.append('\n');
            }
            payload.append(url).append('\0')
                    .append(cleanValue(entry.getString("sha256"), "file.sha256")).append('\0')
                    .append(cleanValue(entry.getLong("sizeBytes"), "file.sizeBytes"));
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(payload.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // The mask widens a signed byte to 0..255, so -1 prints as "ff" and 10 prints as "0a".
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Joins capabilities with commas and enforces strict ascending order. For example, ["a","b"]
     * gives "a,b", while ["b","a"] or ["a","a"] throws.
     */
    private static String joinedCapabilities(JSONObject manifest) throws Exception {
        JSONArray capabilities = manifest.getJSONArray("requiredCapabilities");
        StringBuilder builder = new StringBuilder();
        String previous = "";
        for (int index = 0; index < capabilities.length(); index++) {
            String value = cleanValue(capabilities.getString(index), "requiredCapabilities");
            if (!previous.isEmpty() && previous.compareTo(value) >= 0) {
                throw new IllegalArgumentException("capabilities are not strictly sorted");
            }
            previous = value;
            if (index > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private static void appendField(StringBuilder builder, String name, Object value) {
        builder.append(name).append('\0').append(cleanValue(value, name)).append('\n');
    }

    /**
     * Numbers are converted with String.valueOf, so a Long 1024 becomes "1024". Null, empty
     * strings and values containing NUL, CR or LF are rejected. Those characters are the
     * separators in both payloads, so a value cannot inject an extra field or line.
     */
    private static String cleanValue(Object rawValue, String fieldName) {
        String value = String.valueOf(rawValue == null ? "" : rawValue);
        if (value.isEmpty() || value.indexOf('\0') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(fieldName + " is invalid");
        }
        return value;
    }

    static final class Verification {
        final boolean valid;
        final String reason;
        final String keyId;
        final String releaseId;

        private Verification(boolean valid, String reason, String keyId, String releaseId) {
            this.valid = valid;
            this.reason = reason;
            this.keyId = keyId;
            this.releaseId = releaseId;
        }

        static Verification verified(String keyId, String releaseId) {
            return new Verification(true, "verified", keyId, releaseId);
        }

        static Verification failed(String reason) {
            // String.valueOf makes a null reason read "null". Failures always carry empty key and
            // release ids.
            return new Verification(false, String.valueOf(reason), "", "");
        }
    }
}
