package games.digitallink.dmweb;

/** Generation counter that lets stale remote-runtime health checks be recognised. */
final class RemoteRuntimeHealthCheck {
    /**
     * start() and cancel() both advance this, so only the token from the latest start() still
     * matches.
     */
    private long generation;

    synchronized long start() {
        generation++;
        return generation;
    }

    synchronized void cancel() {
        generation++;
    }

    synchronized boolean isCurrent(long token) {
        return token == generation;
    }
}
