/*
 * Writes an archive stream on a dedicated background thread. The caller may set a comment, then
 * calls start, which writes the archive header and launches a WriterTask; records submitted
 * afterwards go into a bounded queue. The thread takes records in order and writes each as a file
 * entry, middle chunk or marker, tracking byte offsets so that entries can be indexed by where
 * they begin. finish closes the queue, waits for the thread to drain it and stop, then writes the
 * index with the running totals. A failure on the writer thread is stored, reported to listeners
 * and rethrown to later submitters and to finish.
 */
package app.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

public class ArchiveWriter
        implements ChunkListener {
    // Attributes
    private OutputStream out;
    /**
     * Count of bytes handed to the stream so far; every offset recorded for entries comes from it.
     */
    private long bytesWritten;
    /**
     * Offset of the latest file entry's header. Markers and unchunked entries are indexed from
     * here, and middle chunks leave it unchanged.
     */
    private long entryStart;
    /**
     * Size credited to the current file: set by a file entry and increased by each middle chunk.
     */
    private long lastEntrySize;
    /**
     * Scratch buffer reused for every header. Its 52 bytes fit the largest one, a file entry
     * header with CRC, so only one header can be built at a time.
     */
    private byte[] headerBuf;
    private IndexRecorder index;
    /**
     * Null when CRC is off, which also drops the 8-byte CRC field from file and chunk headers.
     */
    private CRC32 crc;
    private String comment;

    /**
     * Records waiting for the writer thread. This object's monitor guards it together with
     * running, finished and failure.
     */
    private List queue;
    private int queueCapacity;
    private boolean running;
    private boolean finished;
    private Throwable failure;

    private Charset charset;
    private long entryCount;
    private long totalEntrySize;

    private List listeners;

    public ArchiveWriter(OutputStream out, boolean crcFlag)
    {
        this.out = out;
        bytesWritten = 0;
        entryStart = 0;
        headerBuf = new byte[52];
        index = new IndexRecorder(this, 1000);
        crc = crcFlag ? new CRC32() : null;
        comment = null;

        queue = new LinkedList();
        finished = false;
        failure = null;
        running = false;
        charset = null;
        // Submitters block once this many records are waiting.
        queueCapacity = 20;
        entryCount = 0;
        totalEntrySize = 0;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void start() throws IOException
    {
        // Set here rather than in the constructor, so names and the comment can be encoded only
        // after start; start must come before any entry is written.
        charset = Charset.forName("UTF8");
        // The header is written on the calling thread before the writer thread exists, so its
        // bytes come first and are counted in bytesWritten. A comment set after this point is
        // never written.
        writeArchiveHeader(comment);
        running = true;
        new Thread(new WriterTask(this), "Archive Writer").start();
    }

    private void writeArchiveHeader(String comment) throws IOException
    {
        // Magic number, format version, time, CRC flag, comment length
        int i = ByteUtil.writeLong(headerBuf, 0, 132623518077183L);
        i = ByteUtil.writeInt(headerBuf, i, 3L);
        i = ByteUtil.writeLong(headerBuf, i, Time.currentMillis());
        i = ByteUtil.writeBoolean(headerBuf, i, (crc != null));
        // A null comment is written as length 0 with no comment bytes, so it cannot be told apart
        // from an empty comment.
        byte[] buffer = comment == null ? null : comment.getBytes(charset);
        if (buffer == null) i = ByteUtil.writeInt(headerBuf, i, 0L);
        else i = ByteUtil.writeInt(headerBuf, i, buffer.length);
        writeRaw(headerBuf, 0, i);
        if (buffer != null) writeRaw(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void submit(ArchiveRecord record, Readiness readiness)
    {
        // A record whose readiness already reports ready is dropped without being queued.
        if ((readiness != null) && readiness.isReady()) return;
        if (failure != null) throw sneakyThrow(failure);
        // Blocks while the queue is full. An interrupt is swallowed and the loop checks again, and
        // a failure recorded by the writer thread during the wait is rethrown here.
        while (queue.size() >= queueCapacity)
        {
            try { wait(); } catch (Throwable ignore) {}
            if (failure != null) throw sneakyThrow(failure);
        }
        queue.add(record);
        // The writer thread waits only on an empty queue, so a wakeup is needed just when the
        // first record arrives.
        if (queue.size() == 1) notify();
    }

    public void finish()
    {
        // Returns only once the writer thread has written every queued record and stopped, or
        // throws its failure; only then are entryCount and totalEntrySize final.
        waitForDrain();
        if (failure != null) throw sneakyThrow(failure);
        index.writeIndex(totalEntrySize, entryCount);
    }

    public void close() throws IOException
    {
        if (out != null)
        {
            out.close();
            out = null;
        }
    }

    private void writeFileEntry(ArchiveRecord record) throws IOException
    {
        entryCount += 1;
        totalEntrySize += record.getSize();
        lastEntrySize = record.getSize();
        byte[] buffer = record.getHandle().getName().getBytes(charset);
        // The header is 44 bytes, or 52 with the CRC at offset 44. The length field counts header,
        // name and data: a 10-byte name with 100 data bytes and CRC off gives 44 + 10 + 100 = 154.
        int len = (crc == null) ? 44 : 52;
        int totalLen = len + buffer.length + record.getDataLength();
        ByteUtil.writeInt(headerBuf, 0, 1L);
        ByteUtil.writeInt(headerBuf, 4, totalLen);
        ByteUtil.writeLong(headerBuf, 8, record.getHandle().getId());
        ByteUtil.writeLong(headerBuf, 16, record.getOffset());
        ByteUtil.writeLong(headerBuf, 24, record.getHandle().getSize());
        ByteUtil.writeInt(headerBuf, 32, record.getMethod());
        ByteUtil.writeInt(headerBuf, 36, record.getSize());
        ByteUtil.writeInt(headerBuf, 40, buffer.length);
        if (crc != null)
        {
            crc.reset();
            long crcValue = record.updateCrc(crc);
            ByteUtil.writeLong(headerBuf, 44, crcValue);
        }
        // Taken before the header goes out, so the index points at the start of this entry's
        // header.
        entryStart = bytesWritten;
        if (crc == null) writeRaw(headerBuf, 0, 44);
        else writeRaw(headerBuf, 0, 52);
        writeRaw(buffer, 0, buffer.length);
        // A chunk-start record writes its data now and leaves indexing to the marker that ends the
        // file. Any other record is indexed at once, spanning from its header to the current
        // offset.
        if (record.isChunkStart())
            writeChunks(record.getChunks(), record.getDataLength());
        else
            index.add(record.getHandle(), entryStart, bytesWritten, lastEntrySize);
    }

    private void writeMiddleChunk(ArchiveRecord record) throws IOException
    {
        totalEntrySize += record.getSize();
        // Middle chunks add to the last file's size rather than replacing it, so a later
        // marker records the combined size.
        lastEntrySize += record.getSize();
        // The layout is type 2, length, stream id, offset, method, size, then an optional CRC at
        // 32, giving a 32- or 40-byte header. entryStart is not touched, so the file's index entry
        // still begins at its first header.
        int len = (crc == null) ? 32 : 40;
        int totalLen = len + record.getDataLength();
        ByteUtil.writeInt(headerBuf, 0, 2L);
        ByteUtil.writeInt(headerBuf, 4, totalLen);
        ByteUtil.writeLong(headerBuf, 8, record.getHandle().getId());
        ByteUtil.writeLong(headerBuf, 16, record.getOffset());
        ByteUtil.writeInt(headerBuf, 24, record.getMethod());
        ByteUtil.writeInt(headerBuf, 28, record.getSize());
        if (crc != null)
        {
            crc.reset();
            long crcValue = record.updateCrc(crc);
            ByteUtil.writeLong(headerBuf, 32, crcValue);
        }
        if (crc == null) writeRaw(headerBuf, 0, 32);
        else writeRaw(headerBuf, 0, 40);
        writeChunks(record.getChunks(), record.getDataLength());
    }

    private void writeMarkerEntry(ArchiveRecord record) throws IOException
    {
        // Fixed 24-byte record: type 3, length, stream id and offset. It then indexes the file
        // using the entryStart of its first header and the size summed over all of its chunks.
        int len = 24;
        ByteUtil.writeInt(headerBuf, 0, 3L);
        ByteUtil.writeInt(headerBuf, 4, len);
        ByteUtil.writeLong(headerBuf, 8, record.getHandle().getId());
        ByteUtil.writeLong(headerBuf, 16, record.getOffset());
        writeRaw(headerBuf, 0, 24);
        index.add(record.getHandle(), entryStart, bytesWritten, lastEntrySize);
    }

    protected long writeIndexEntry(
            int count, int rlen, long nextOffset) throws IOException
    {
        // Returns the offset of this header. The length field counts the 20-byte header plus rlen
        // following bytes, which this method does not write.
        long offset = bytesWritten;
        ByteUtil.writeInt(headerBuf, 0, 4L);
        ByteUtil.writeInt(headerBuf, 4, 8 + 12 + rlen);
        ByteUtil.writeLong(headerBuf, 8, nextOffset);
        ByteUtil.writeInt(headerBuf, 16, count);
        writeRaw(headerBuf, 0, 20);
        return offset;
    }

    protected long writeDataBlock(byte[] buffer, int off, int len)
            throws IOException
    {
        long offset = bytesWritten;
        ByteUtil.writeInt(headerBuf, 0, 5L);
        // Unlike the other entries, this length counts only the payload, not the 8-byte header.
        ByteUtil.writeInt(headerBuf, 4, len);
        writeRaw(headerBuf, 0, 8);
        writeRaw(buffer, off, len);
        return offset;
    }

    protected void writeChunks(List chunks, int total) throws IOException
    {
        // Writes from each buffer only what is still owed. A total of 10000 over 4096-byte buffers
        // writes 4096, 4096 and 1808 bytes, and any buffers after that write nothing.
        int rem = total;
        Iterator iter = chunks.iterator();
        while (iter.hasNext())
        {
            byte[] buffer = (byte[]) iter.next();
            int len = rem;
            if (len > buffer.length) len = buffer.length;
            writeRaw(buffer, 0, len);
            rem -= len;
        }
    }

    protected void writeRaw(byte[] buffer, int off, int len)
            throws IOException
    {
        try
        {
            out.write(buffer, off, len);
            // Counted only after the write returns, so a failed write leaves offsets unchanged.
            bytesWritten += len;
        }
        catch (IOException ex)
        {
            throw ex;
        }
    }

    private synchronized ArchiveRecord takeNext()
    {
        // Returns null only when the queue is empty and finish has been called, so records queued
        // before finish are still written.
        while (queue.isEmpty())
        {
            if (finished) return null;
            try { wait(); } catch (Throwable ignore) {}
        }
        ArchiveRecord record = (ArchiveRecord) queue.remove(0);
        // The size has just dropped from full, so submitters blocked at capacity may proceed;
        // notifyAll is used because several may be waiting.
        if (queue.size() == queueCapacity - 1) notifyAll();
        return record;
    }

    protected void drainQueue()
    {
        ArchiveRecord record = takeNext();
        while (record != null)
        {
            try
            {
                writeEntry(record);
            }
            catch (Throwable ex)
            {
                // Stored first so that blocked submitters and finish wake and rethrow it. The loop
                // then ends without writing the remaining records.
                setFailure(ex);
                notifyListeners(ex);
                break;
            }
            record = takeNext();
        }
        // Runs both on a normal end and after a failure, which releases finish from its wait.
        markStopped();
    }

    private void writeEntry(ArchiveRecord record) throws IOException
    {
        if (record.isEntryStart())
            writeFileEntry(record);
        else if (record.isMarker())
            writeMarkerEntry(record);
        else
            writeMiddleChunk(record);
    }

    private synchronized void setFailure(Throwable e)
    {
        failure = e;
        notifyAll();
    }

    private void notifyListeners(Throwable e)
    {
        if (listeners != null)
        {
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
            {
                SinkListener listener = (SinkListener) iter.next();
                listener.onFailure(this, e);
            }
        }
    }

    private synchronized void markStopped()
    {
        running = false;
        notifyAll();
    }

    private synchronized void waitForDrain()
    {
        // Tells the writer thread to stop once the queue is empty; notifyAll wakes it if it is
        // waiting on an empty queue.
        finished = true;
        notifyAll();
        while (running)
        {
            try { wait(); } catch (Throwable ignore) {}
            if (failure != null) throw sneakyThrow(failure);
        }
    }

    @Override
    public void addListener(SinkListener listener)
    {
        listeners = ListUtil.append(listeners, listener);
    }

    @Override
    public void entryComplete(ArchiveRecord record)
    {
        // NO OP
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the original throwable propagates unchanged.
        // Callers write throw on the result only to satisfy flow analysis.
        throw (T) thrown;
    }
}
