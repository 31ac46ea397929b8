package app.archive;

/**
 * Implemented by processes that can time out.
 */
public interface Timeout {

    /**
     * Returns true if the process has timed out.
     * @return true if the process has timed out.
     */
    abstract public boolean isTimedOut();
    /**
     * Returns the timeout value for this object.
     */
    abstract public long getTimeout();
}
