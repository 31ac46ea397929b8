/*
 * An entry as returned by a reader: its metadata plus a source for its data.
 */
package app.archive;

public interface EntryHandle {
    public boolean isDirectory();
    public String getName();
    public String getComment();
    public long getSize();
    public ArchiveSource2 getData();
}
