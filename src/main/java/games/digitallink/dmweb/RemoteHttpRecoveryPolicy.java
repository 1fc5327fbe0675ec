/*
 * Decides what to do after a remote runtime HTTP error, counting 409 retries in instance state
 * until reset() clears the count. A required packaged rollback always wins. Any status other than
 * 409 falls back at once. The first 409 returns RETRY_REMOTE with retryNumber 1, and the next 409
 * returns CONFLICT_RETRY_EXHAUSTED, still with retryNumber 1.
 */
package games.digitallink.dmweb;

/**
 * Bounded recovery decisions for remote runtime HTTP errors.
 *
 * <p>A 409 conflict is retried once; every other status, and a required packaged rollback, falls
 * back to the packaged runtime.</p>
 */
final class RemoteHttpRecoveryPolicy {
    static final int RELEASE_STATE_CONFLICT = 409;

    private static final int MAX_CONFLICT_RETRIES = 1;

    private int conflictRetries;

    enum Action {
        RETRY_REMOTE,
        PACKAGED_FALLBACK
    }

    enum Reason {
        RELEASE_STATE_CONFLICT,
        CONFLICT_RETRY_EXHAUSTED,
        PACKAGED_ROLLBACK_REQUIRED,
        DEFINITIVE_HTTP_ERROR
    }

    static final class Decision {
        final Action action;
        final Reason reason;
        /**
         * The count of 409 retries granted so far, including the one this decision grants.
         */
        final int retryNumber;

        private Decision(Action action, Reason reason, int retryNumber) {
            this.action = action;
            this.reason = reason;
            this.retryNumber = retryNumber;
        }
    }

    Decision decide(int statusCode, boolean packagedRollbackRequired) {
        if (packagedRollbackRequired) {
            return new Decision(
                    Action.PACKAGED_FALLBACK,
                    Reason.PACKAGED_ROLLBACK_REQUIRED,
                    conflictRetries);
        }
        if (statusCode != RELEASE_STATE_CONFLICT) {
            return new Decision(Action.PACKAGED_FALLBACK, Reason.DEFINITIVE_HTTP_ERROR, conflictRetries);
        }
        if (conflictRetries >= MAX_CONFLICT_RETRIES) {
            return new Decision(Action.PACKAGED_FALLBACK, Reason.CONFLICT_RETRY_EXHAUSTED, conflictRetries);
        }
        conflictRetries++;
        return new Decision(Action.RETRY_REMOTE, Reason.RELEASE_STATE_CONFLICT, conflictRetries);
    }

    /**
     * Must be called before a fresh attempt. Otherwise a 409 from an earlier attempt leaves the
     * next first 409 already exhausted.
     */
    void reset() {
        conflictRetries = 0;
    }
}
