/*
 * Declares a callback told the name and entry of a cache entry that changed.
 */
package app.archive;

public interface CacheListener {

    void entryChanged(Object name, Object entry);
}
