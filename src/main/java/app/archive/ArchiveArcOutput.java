/*
 * Writes archive entries. The bytes of each entry go to an EntryOutputStream whose sink is a
 * Prefetcher; the Prefetcher compresses them and passes them to an OrderedWriteQueue attached to
 * the ArchiveWriter. Entry ids come from nextId, starting at 1. endEntry tells the queue the
 * length of the entry just closed. finish drains the Prefetcher, then stops or discards the queue
 * depending on whether the Prefetcher failed, and finally finishes and closes the writer.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An archive output that writes its entries through an {@link ArchiveWriter}
 */
public class ArchiveArcOutput extends ArchiveOutput {
    private ArchiveWriter writer;
    private boolean headerWritten;
    private EntryOutputStream currentEntry;
    private int bufferSize;
    private OrderedWriteQueue queue;
    private Prefetcher sink;
    /**
     * Next id to hand out; because nextId() post-increments, the open entry's id is always
     * nextId-1.
     */
    private long nextId;
    private long entryCounter;

    public ArchiveArcOutput(final OutputStream out, int compressionLevel, String comment, boolean hasCrc) {
        writer = new ArchiveWriter( out, hasCrc );
        writer.setComment(comment);
        int cores = Runtime.getRuntime().availableProcessors();
        if(cores>8) cores=8;
        queue = new OrderedWriteQueue(cores*2);
        queue.attach(writer);
        sink =  new Prefetcher(false);

        // A level of 0 selects the default compression, and any other value fixes that level.
        if(compressionLevel==0) {
            sink.setCompressor(CompressionLevels.DEFAULT);
        } else {
            sink.setCompressor(new FixedCompression(compressionLevel));
        }
        sink.setThreads(cores);
        sink.setDownstream(queue);
        headerWritten = false;
        currentEntry = null;
        bufferSize = 65536;
        nextId = 1;
    }
    
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * A new queue, sized at twice the given thread count, becomes the Prefetcher's downstream and
     * replaces the old queue.
     */
    public void setThreads(int threads) {
        queue = new OrderedWriteQueue(threads*2);
        queue.attach(writer);
        sink.setThreads(threads);
        sink.setDownstream(queue);
    }

    public void writeHeader() throws IOException {
        // The header is written once; getWriter, beginEntry and finish all ensure it.
        if(!headerWritten) {
            writer.start();
            headerWritten = true;
        }
    }
    public ArchiveWriter getWriter() throws IOException {
        writeHeader();
        return writer;
    }

    @Override
    public void beginEntry(String mimeType, String name, long size) throws IOException {
        writeHeader();
        // An entry still open is closed before the next one begins.
        if(currentEntry!=null) {
            currentEntry.close();
            currentEntry = null;
        }
        PathName contentType = mimeType==null? null : new PathName(mimeType);

        // This exact MIME type marks a directory entry.
        if(StringUtils.equals("//DIRECTORY//", mimeType)) {
            currentEntry = new EntryOutputStream(0, new ArchiveSource(nextId(), contentType, name, size, true), bufferSize);
        } else {
            currentEntry = new EntryOutputStream(0, new ArchiveSource(nextId(), contentType, name, size), bufferSize);
        }
        currentEntry.setSink(sink);
    }

    protected long nextId() {
        return nextId++;
    }

    protected void startSequence(long id) {
        // The marker record takes the next counter value and carries the starting id, so
        // startSequence(8) submits a record whose source id is 8.
        ArchiveRecord reset = new ArchiveRecord(++entryCounter, new ArchiveSource(id, null, null, 0), -1);
        queue.submit(reset, null);
    }

    @Override
    public OutputStream getOutput() {
        return currentEntry;
    }

    @Override
    public void endEntry() throws IOException {
        if(currentEntry==null) return;
        currentEntry.close();
        // nextId-1 is the id of the entry just closed; after the first entry this is 1.
        queue.seek(nextId-1, currentEntry.getLength());
        currentEntry = null;
    }

    @Override
    public void finish() throws IOException {
        if(writer!=null) writeHeader();
        sink.finish();
        // When the Prefetcher failed, the queue is stopped; otherwise it is discarded.
        if(sink.isFailed()) {
            queue.stop();
        } else {
            queue.discard();
        }
        if(writer==null) return;
        try {
            try {
                writer.finish();
            } finally {
                writer.close();
            }
        } catch (Throwable e) {
            // Errors from finishing or closing the writer are suppressed only when the Prefetcher
            // has already failed; because writer is cleared, a second finish skips this block.
            if(!sink.isFailed()) throw e;
        } finally {
            writer = null;
        }
    }

}
