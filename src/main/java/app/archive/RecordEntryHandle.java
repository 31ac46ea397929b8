package app.archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.archive.ca.impl.io.CRCError;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.CRC32;

public class RecordEntryHandle implements EntryHandle, Readiness, ReadCallback {
    private static final int MAX_BUFFERED = 4;

    private ArchiveReader reader;
    private ArchiveRecord first;
    private ArchiveSource2 stream;
    private LinkedList buffered;
    private byte[] current;
    private int pos;
    private int limit;
    private long read;
    private boolean started;
    private volatile boolean ended;
    private volatile boolean closed;
    private Throwable error;

    public RecordEntryHandle(ArchiveReader reader, ArchiveRecord first) {
        this.reader = reader;
        this.first = first;
        buffered = new LinkedList();
        ended = first.isEnd();
        stream = new DataStream();
    }

    @Override
    public boolean isDirectory() {
        return first.getHandle().isDirectory();
    }

    @Override
    public String getName() {
        return first.getHandle().getName();
    }

    @Override
    public String getComment() {
        PathName type = first.getHandle().getContentType();
        return (type == null) ? null : type.getName();
    }

    @Override
    public long getSize() {
        return first.getHandle().getSize();
    }

    @Override
    public ArchiveSource2 getData() {
        return stream;
    }

    @Override
    public boolean isReady() {
        return closed || ended;
    }

    @Override
    public synchronized void readFinished(ArchiveRecord record, Throwable error) {
        if (error != null && this.error == null) {
            this.error = error;
            notifyAll();
        }
    }

    public synchronized void acceptRecord(ArchiveRecord record) {
        if (record.getEntryId() != first.getEntryId() || closed) return;
        if (record.isMarker()) {
            ended = true;
        } else if (record.getDataLength() > 0) {
            while (buffered.size() >= MAX_BUFFERED && !closed) pause();
            if (closed) return;
            buffered.add(record);
        }
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        buffered.clear();
        current = null;
        pos = limit = 0;
        notifyAll();
    }

    @SneakyThrows
    public void attachListener(long targetId, ChunkListener downstream) {
        ArchiveSource h = first.getHandle();
        ArchiveSource target = new ArchiveSource(targetId, h.getContentType(), h.getName(), h.getSize(), h.isDirectory());
        ArchiveRecord record = first;
        if (!first.isEnd()) {
            reader.readChunkData(first);
            if (reader.hasCrc() && first.updateCrc(new CRC32()) != first.getCrc()) throw new CRCError();
        }
        while (true) {
            ArchiveRecord copy = new ArchiveRecord(record.getEntryId(), target, record.getOffset());
            copy.setHeader(record.getMethod(), record.getDataLength());
            if (record.isChunkStart())
                copy.setData(record.getOffset(), (byte[]) record.getChunks().get(0), record.getDataLength());
            copy.setSize(record.getSize());
            copy.setMarker(record.isMarker());
            downstream.submit(copy, null);
            if (record.isMarker() || record.isEnd()) return;
            record = reader.nextChunk(ReadMode.READ);
            if (record == null) throw new EOFException("Archive ends inside entry " + h.getName());
        }
    }

    private void startRead() {
        synchronized (this) {
            if (started || ended) return;
            started = true;
        }
        reader.readAsync(first, this, this);
    }

    private synchronized int take(byte[] b, int off, int len) throws IOException {
        while (pos == limit) {
            if (error != null) throw (error instanceof IOException) ? (IOException) error : new IOException(error.getMessage(), error);
            if (!buffered.isEmpty()) {
                ArchiveRecord record = (ArchiveRecord) buffered.removeFirst();
                current = (byte[]) record.getChunks().get(0);
                pos = 0;
                limit = record.getDataLength();
                notifyAll();
            } else if (ended || closed) {
                return -1;
            } else {
                pause();
            }
        }
        int n = Math.min(len, limit - pos);
        System.arraycopy(current, pos, b, off, n);
        pos += n;
        read += n;
        return n;
    }

    private void pause() {
        try { wait(); } catch (InterruptedException ignore) {}
    }

    private class DataStream extends ArchiveSource2 {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            startRead();
            return take(b, off, len);
        }

        @Override
        public long remaining() {
            synchronized (RecordEntryHandle.this) {
                if ((ended || closed) && pos == limit && buffered.isEmpty()) return 0;
                return (getSize() < 0) ? -1 : getSize() - read;
            }
        }

        @Override
        public long size() {
            return getSize();
        }
    }
}
