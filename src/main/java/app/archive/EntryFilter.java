/*
 * Lets one filter test both EntryHandle and ArchiveSource entries.
 */
package app.archive;

/**
 * Selects archive entries.
 */
public interface EntryFilter {

    public boolean matches(EntryHandle entry);

    public boolean matches(ArchiveSource entry);
}
