/*
 * Receives records and entry completions in a chunk pipeline, and registers SinkListeners for it.
 */
package app.archive;

public interface ChunkListener {
    void submit(ArchiveRecord record, Readiness readiness);

    void addListener(SinkListener listener);

    void entryComplete(ArchiveRecord record);
}
