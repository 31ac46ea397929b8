/*
 * Passes each record from the input's queue to that input's current entry, and drops the record
 * when no entry is open; the other two callbacks do nothing.
 */
package app.archive;

class ArcInputListener implements ChunkListener {
    final ArchiveArcInput input;

    ArcInputListener(ArchiveArcInput input) {
        this.input = input;
    }

    @Override
    public void submit(ArchiveRecord record, Readiness readiness) {
        if(input.currentEntry!=null) input.currentEntry.acceptRecord(record);
    }
    @Override
    public void addListener(SinkListener listener) {}
    @Override
    public void entryComplete(ArchiveRecord record) {
    }
}
