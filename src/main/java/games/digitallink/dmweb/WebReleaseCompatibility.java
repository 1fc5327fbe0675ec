/*
 * Decides whether a verified web release may run on this device by checking a manifest Requirement
 * against the device's Environment. evaluate first rejects null or out-of-range inputs, then
 * compares shell version, WebView major, widget schema and capabilities in that order, and finally
 * places the device in a rollout bucket using fnv1a32. The first failing check names the reason in
 * the returned Result. Requirement and Environment copy their capability sets and replace null
 * strings with empty ones, so the checks never meet null.
 */
package games.digitallink.dmweb;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Small, side-effect-free compatibility policy for verified web releases. */
final class WebReleaseCompatibility {
    static final int WIDGET_SCHEMA_VERSION = 1;
    /**
     * Set.of builds an immutable set, so no code can add or remove names at run time.
     */
    static final Set<String> CAPABILITIES = Set.of(
        "release-contract-v1",
        "packaged-fallback-v1",
        "widget-state-v1"
    );

    private WebReleaseCompatibility() {
    }

    /** Immutable manifest cohort requirement; bounds are checked by {@link #isValid()}. */
    static final class Requirement {
        final int minShellVersionCode;
        final int minWebViewMajor;
        final Set<String> requiredCapabilities;
        final int widgetSchemaVersion;
        final int rolloutBasisPoints;
        final String rolloutSalt;

        Requirement(
            int minShellVersionCode,
            int minWebViewMajor,
            Set<String> requiredCapabilities,
            int widgetSchemaVersion,
            int rolloutBasisPoints,
            String rolloutSalt
        ) {
            this.minShellVersionCode = minShellVersionCode;
            this.minWebViewMajor = minWebViewMajor;
            // Copying into a LinkedHashSet keeps the caller's iteration order, stops later changes
            // to the caller's set from reaching this object, and turns a null set into an empty
            // one.
            this.requiredCapabilities = Collections.unmodifiableSet(new LinkedHashSet<>(
                requiredCapabilities == null ? Set.of() : requiredCapabilities
            ));
            this.widgetSchemaVersion = widgetSchemaVersion;
            this.rolloutBasisPoints = rolloutBasisPoints;
            // A null salt becomes empty, which isValid then rejects because the salt pattern needs
            // at least one character.
            this.rolloutSalt = rolloutSalt == null ? "" : rolloutSalt;
        }

        boolean isValid() {
            // rolloutBasisPoints runs from 0 to 10,000, where 10,000 means everyone. There may be
            // at most 32 capabilities, each lowercase, starting with a letter or digit and at most
            // 64 characters long. Null entries fail the lambda instead of throwing.
            return minShellVersionCode >= 0 && minShellVersionCode <= 1_000_000
                && minWebViewMajor >= 0 && minWebViewMajor <= 10_000
                && widgetSchemaVersion > 0 && widgetSchemaVersion <= 10_000
                && rolloutBasisPoints >= 0 && rolloutBasisPoints <= 10_000
                && rolloutSalt.matches("[A-Za-z0-9._-]{1,64}")
                && requiredCapabilities.size() <= 32
                && requiredCapabilities.stream().allMatch(value -> value != null
                    && value.matches("[a-z0-9][a-z0-9._-]{0,63}"));
        }
    }

    /** Device-provided observations; no Android Context is needed here. */
    static final class Environment {
        final int shellVersionCode;
        final int webViewMajor;
        final Set<String> capabilities;
        final int widgetSchemaVersion;
        final String cohortSeed;

        Environment(
            int shellVersionCode,
            int webViewMajor,
            Set<String> capabilities,
            int widgetSchemaVersion,
            String cohortSeed
        ) {
            this.shellVersionCode = shellVersionCode;
            this.webViewMajor = webViewMajor;
            this.capabilities = Collections.unmodifiableSet(new LinkedHashSet<>(
                capabilities == null ? Set.of() : capabilities
            ));
            this.widgetSchemaVersion = widgetSchemaVersion;
            this.cohortSeed = cohortSeed == null ? "" : cohortSeed;
        }

        boolean isValid() {
            // Versions here must be positive, while the Requirement minimums may be zero. The
            // cohort seed is not checked here; evaluate checks it, and only when the rollout is
            // partial.
            return shellVersionCode > 0
                && webViewMajor > 0
                && widgetSchemaVersion > 0
                && capabilities.size() <= 32
                && capabilities.stream().allMatch(value -> value != null
                    && value.matches("[a-z0-9][a-z0-9._-]{0,63}"));
        }
    }

    /** Compatibility decision. */
    static final class Result {
        enum Status {
            COMPATIBLE,
            ROLLOUT_EXCLUDED,
            BLOCKED,
            UNAVAILABLE
        }

        final Status status;
        final boolean manifestAvailable;
        final boolean compatible;
        final String reason;

        private Result(Status status, String reason) {
            this.status = status;
            // Both flags are derived from status, so only COMPATIBLE is compatible and only
            // UNAVAILABLE reports no manifest. ROLLOUT_EXCLUDED and BLOCKED both count as manifest
            // available.
            this.compatible = status == Status.COMPATIBLE;
            this.manifestAvailable = status != Status.UNAVAILABLE;
            this.reason = reason;
        }

        static Result compatible() {
            return new Result(Status.COMPATIBLE, "compatible");
        }

        static Result rolloutExcluded() {
            return new Result(Status.ROLLOUT_EXCLUDED, "rollout-excluded");
        }

        static Result blocked(String reason) {
            // String.valueOf turns a null reason into the text "null", so reason is never null.
            return new Result(Status.BLOCKED, String.valueOf(reason));
        }

        static Result unavailable(String reason) {
            return new Result(Status.UNAVAILABLE, String.valueOf(reason));
        }
    }

    static Result evaluate(Requirement requirement, Environment environment) {
        if (requirement == null || environment == null
            || !requirement.isValid() || !environment.isValid()) {
            return Result.blocked("invalid-contract");
        }
        // Each check returns at its first failure, so a device that has too old a shell and also
        // lacks a capability reports "shell-version".
        if (environment.shellVersionCode < requirement.minShellVersionCode) {
            return Result.blocked("shell-version");
        }
        if (environment.webViewMajor < requirement.minWebViewMajor) {
            return Result.blocked("webview-version");
        }
        // The schema must match exactly, so an environment at 2 is blocked by a requirement of 1,
        // and the reverse is blocked too.
        if (environment.widgetSchemaVersion != requirement.widgetSchemaVersion) {
            return Result.blocked("widget-schema");
        }
        if (!environment.capabilities.containsAll(requirement.requiredCapabilities)) {
            return Result.blocked("capability");
        }
        // At 10,000 points the hash step is skipped, so a blank seed is accepted only for a full
        // rollout.
        if (requirement.rolloutBasisPoints < 10_000) {
            if (environment.cohortSeed.isBlank()) {
                return Result.blocked("rollout-seed");
            }
            // The bucket lies in 0–9,999 and depends only on salt and seed, so a device keeps the
            // same bucket until one of them changes. With 2,500 points, buckets 0–2,499 pass,
            // which includes about a quarter of seeds. With 0 points, every seed is excluded.
            long bucket = fnv1a32(requirement.rolloutSalt + ":" + environment.cohortSeed) % 10_000;
            if (bucket >= requirement.rolloutBasisPoints) {
                return Result.rolloutExcluded();
            }
        }
        return Result.compatible();
    }

    /** Unsigned FNV-1a 32-bit hash of the string's UTF-16 chars, represented in a long. */
    static long fnv1a32(String value) {
        String data = String.valueOf(value);
        // These are the 32-bit FNV offset basis and prime. The hash stays below 2^32 and the prime
        // below 2^25, so each product fits in a long before the mask. Each char is XORed whole, so
        // for chars above 0x7F the result differs from a byte-wise hash of UTF-8.
        long hash = 0x811C9DC5L;
        for (int i = 0; i < data.length(); i++) {
            hash ^= data.charAt(i);
            hash = (hash * 16_777_619L) & 0xFFFF_FFFFL;
        }
        return hash;
    }
}
