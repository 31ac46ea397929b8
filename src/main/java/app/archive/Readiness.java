package app.archive;

/**
 * Implemented by resources that can report whether they are ready for use.
 */
public interface Readiness {

    /**
     * This returns true once the resource can be used.
     */
    abstract public boolean isReady();
}
