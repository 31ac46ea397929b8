/*
 * Declares an empty interface with no methods.
 */
package app.archive;

public interface ArchiveMarker {
}
