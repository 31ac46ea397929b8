/*
 * Callback for forEachEntry; returning false stops the walk after that entry.
 */
package app.archive;

public interface EntryVisitor {
    public boolean visit(EntryInfo entry);
}
