/*
 * Turns a WebReleaseCompatibility preflight result into a launch decision: where to load the web
 * client from, and why. decide maps each result status to one destination and one reason, and
 * carries the result's reason text as detail; a null result goes to the packaged fallback.
 */
package games.digitallink.dmweb;

final class ReleaseLaunchPolicy {

    enum Destination {
        REMOTE_BOOTSTRAP,
        CACHED_ACTIVE_RELEASE,
        PACKAGED_FALLBACK
    }

    enum Reason {
        VERIFIED_RELEASE,
        PARTIAL_ROLLOUT,
        MANIFEST_UNAVAILABLE,
        INCOMPATIBLE_RELEASE,
        INVALID_PREFLIGHT
    }

    /**
     * Outcome of decide with final fields; detail is the result's reason string, or
     * "invalid-preflight" when there was no result.
     */
    static final class Decision {
        final Destination destination;
        final Reason reason;
        final String detail;

        private Decision(Destination destination, Reason reason, String detail) {
            this.destination = destination;
            this.reason = reason;
            this.detail = detail;
        }
    }

    private ReleaseLaunchPolicy() {}

    static Decision decide(WebReleaseCompatibility.Result result) {
        if (result == null) {
            return new Decision(
                    Destination.PACKAGED_FALLBACK,
                    Reason.INVALID_PREFLIGHT,
                    "invalid-preflight");
        }
        switch (result.status) {
            case COMPATIBLE:
                return new Decision(
                        Destination.REMOTE_BOOTSTRAP,
                        Reason.VERIFIED_RELEASE,
                        result.reason);
            // A device excluded from the rollout stays on the last active cached release.
            case ROLLOUT_EXCLUDED:
                return new Decision(
                        Destination.CACHED_ACTIVE_RELEASE,
                        Reason.PARTIAL_ROLLOUT,
                        result.reason);
            // When the release manifest can't be checked, the last active cached release is used
            // rather than the packaged copy.
            case UNAVAILABLE:
                return new Decision(
                        Destination.CACHED_ACTIVE_RELEASE,
                        Reason.MANIFEST_UNAVAILABLE,
                        result.reason);
            // A blocked release skips both the remote and the cached copies and launches the
            // packaged client.
            case BLOCKED:
                return new Decision(
                        Destination.PACKAGED_FALLBACK,
                        Reason.INCOMPATIBLE_RELEASE,
                        result.reason);
        }
        // Reached only if status holds a value that none of the four cases match.
        throw new IncompatibleClassChangeError();
    }
}
