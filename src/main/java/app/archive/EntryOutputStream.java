/*
 * Splits one entry's bytes into records of at most bufferSize bytes, numbered from 0, and submits
 * each to a ChunkListener. setSink must be called before a buffer fills or close runs, since both
 * submit to the sink. close sends any partial chunk and then a final record.
 */
package app.archive;

import java.io.OutputStream;

public class EntryOutputStream extends OutputStream {
    private long entryId;
    private ArchiveSource entry;
    private int bufferSize;
    private ChunkListener sink;
    private byte[] buffer;
    private int count;
    private long index;
    private long length;
    private boolean closed;

    public EntryOutputStream(long entryId, ArchiveSource entry, int bufferSize) {
        this.entryId = entryId;
        this.entry = entry;
        this.bufferSize = bufferSize;
    }

    public void setSink(ChunkListener sink) {
        this.sink = sink;
    }

    @Override
    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        while (len > 0) {
            // A new buffer is made per chunk because sendChunk hands the array to the record
            // instead of copying it.
            if (buffer == null) buffer = new byte[bufferSize];
            int n = Math.min(len, bufferSize - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
            length += n;
            if (count == bufferSize) sendChunk();
        }
    }

    private void sendChunk() {
        // The record's position is the chunk index, so the first chunk sits at position 0 and
        // counts as the entry start.
        ArchiveRecord record = new ArchiveRecord(entryId, entry, index);
        record.setData(index++, buffer, count);
        record.setHeader(0, count);
        record.setSize(count);
        buffer = null;
        count = 0;
        sink.submit(record, null);
    }

    @Override
    public void close() {
        // Later close calls submit nothing more.
        if (closed) return;
        closed = true;
        if (count > 0) sendChunk();
        ArchiveRecord record = new ArchiveRecord(entryId, entry, index);
        // With no chunks sent, the final record has position 0 and no data, so isEnd reports it;
        // otherwise it is a marker at the next index, e.g. 10 bytes with bufferSize 4 give chunks
        // 0, 1, 2 and a marker at 3.
        record.setMarker(index > 0);
        sink.submit(record, null);
    }

    public long getLength() {
        return length;
    }
}
