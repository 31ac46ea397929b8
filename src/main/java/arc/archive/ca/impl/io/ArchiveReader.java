/*
 * Reads a chunked archive format from an ArchiveSource2: a file identifier and header, then a
 * stream of typed, length-prefixed chunks that group into entries, plus table-of-contents pages
 * that chain backward from a fixed-size trailer at the end of the file. Readers pull chunks one at
 * a time through nextChunk, or hand a record to a pooled worker thread through readAsync, which
 * reads on until the entry's end marker. A busy flag guarded by the object monitor serialises all
 * stream access. Shared state such as the current entry, pending skip and CRC setting carries over
 * from call to call, so readHeader must run before chunks are read.
 */
package arc.archive.ca.impl.io;

import app.archive.ArchiveRecord;
import app.archive.ArchiveSource;
import app.archive.ArchiveSource2;
import app.archive.ByteUtil;
import app.archive.ChunkIndex;
import app.archive.ChunkListener;
import app.archive.ChunkPage;
import app.archive.ChunkRef;
import app.archive.ListUtil;
import app.archive.PathName;
import app.archive.ReadCallback;
import app.archive.ReadMode;
import app.archive.ReadTask;
import app.archive.Readiness;
import app.archive.ReaderWorker;
import app.archive.StreamUtil;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.zip.CRC32;

/**
 * Holds one read position in the source, so every public operation that touches the stream first
 * takes the busy flag with acquire and gives it back with release.
 */
public class ArchiveReader {

    /**
     * The underlying archive data; set to null once close has closed it.
     */
    private ArchiveSource2 source;

    /**
     * The Chunk Listener. The Listener is notified of all read chunks
     */
    private ChunkListener listener;

    /**
     * The magic number (file identifier) of the archive; 0 while it is still to be read
     */
    private long magic;

    /**
     * The version of the archive being read
     */
    private int version;

    /**
     * The time the archive was created, in milliseconds since the epoch
     */
    private long timestamp;

    /**
     * The CRC algorithm. If NULL, then the AR does not have CRC
     */
    private CRC32 crc;

    /**
     * The comment (metadata text) of the archive
     */
    private String comment;

    /**
     * The Buffer. Used to read headers into
     */
    private byte[] buffer;

    /**
     * The current entry being read. NULL if between entries
     */
    private ArchiveSource currentEntry;

    /**
     * The List of Threads running the Reader Workers
     */
    private List threads;

    /**
     * The List of Idle Threads.
     */
    private Stack idleThreads;

    /**
     * The number of Active Threads
     */
    private int activeThreads;

    /**
     * The TOC, if any
     */
    private ChunkIndex toc;

    /**
     * The number of bytes to skip to be positioned properly
     */
    private long pendingSkip;

    /**
     * If True, check the CRC of each chunk
     */
    private boolean verifyCrc;

    /**
     * True to attempt to read the TOC
     */
    private boolean tocEnabled;

    /**
     * The Character-Set of File Names
     */
    private Charset charset;

    /**
     * The busy flag, when a thread is inside using the stream
     */
    private boolean busy;

    /**
     * The count of waiters
     */
    private int waiters;

    /**
     * The ID of the current entry being read
     */
    private long entryId;

    /**
     * Starts with magic and version at 0, so readHeader will read and check the file identifier
     * itself.
     */
    public ArchiveReader(ArchiveSource2 source) {
        this(source, 0, 0);
    }

    /**
     * A nonzero atMagic means the caller has already consumed the 12-byte identifier and version,
     * so readHeader skips straight to the archive header.
     */
    public ArchiveReader(ArchiveSource2 source, long atMagic, int atVersion) {
        this.source = source;
        this.magic = atMagic;
        this.version = atVersion;

        timestamp = 0;
        crc = null;
        comment = null;
        // Sized for the largest fixed header read into it: a first-chunk header with CRC is
        // 8+8+8+4+4+4 bytes plus an 8-byte CRC, which is 44.
        buffer = new byte[44];     // covers all base header lengths

        currentEntry = null;
        threads = null;
        toc = null;

        pendingSkip = 0;
        verifyCrc = true;
        tocEnabled = true;
        charset = null;
    }

    public void setListener(ChunkListener aListener) {
        listener = aListener;
    }

    public void setVerifyCrc(boolean doVerify) {
        verifyCrc = doVerify;
    }

    public void setTocEnabled(boolean enable) {
        tocEnabled = enable;
    }

    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasCrc() {
        return crc != null;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Must run before any chunk or TOC method, because charset starts as null and every name and
     * comment is decoded with it.
     */
    public void readHeader() {
        this.charset = Charset.forName("UTF8");
        if (magic == 0)
            readArchiveHeader(true);
        else
            readArchiveHeader(false);
    }

    /**
     * Shuts the worker pool down in three steps: tell each worker to stop, wait until
     * threadFinished has brought activeThreads to zero, then close the source while holding the
     * busy flag so no in-flight read still uses it.
     */
    public synchronized void close() throws IOException {
        if (threads != null) {
            for (Iterator iThreads = threads.iterator(); iThreads.hasNext(); ) {
                ReaderWorker worker = (ReaderWorker) iThreads.next();
                worker.shutdown();
            }
            // With threads set to null, addIdleThread ignores any worker that comes back to idle
            // after this point.
            threads = null;
        }

        // wait releases the monitor, so threadFinished can run, decrement activeThreads and
        // notifyAll to wake this loop.
        while (activeThreads > 0) {
            try {
                wait();
            } catch (Throwable e) {
            }
        }

        if (source != null) {
            acquire();
            try {
                source.close();
                source = null;
            } finally {
                release();
            }
        }
    }

    public boolean isTocEnabled() {
        return tocEnabled;
    }

    /**
     * Loads the table of contents by seeking to the end of the file, so it only works on a
     * seekable source. The result is cached after the first success, and the read position is
     * restored afterwards.
     */
    @SneakyThrows
    public ChunkIndex readToc() {
        if (!tocEnabled)
            return null;

        if (toc != null)
            return toc;

        if (!source.isSeekable())
            return null;

        acquire();
        try {
            // A position of -1 means the source cannot report where it is, so it could not be
            // restored afterwards and the TOC is not read.
            long savedPos = source.getPosition();
            if (savedPos == -1)
                return null;

            try {
                // The trailer is the last 32 bytes of the file: type at 0, the chunk length at 4,
                // then the offset of the last TOC page, the total size and the entry count.
                source.seek(source.size() - 32);
                List list = new ArrayList();

                byte[] lastToc = new byte[32];
                if (!readFully(lastToc, 32))
                    return null;

                int type = ByteUtil.readInt(lastToc, 0);
                long offset = ByteUtil.readLong(lastToc, 8);
                long totalSize = ByteUtil.readLong(lastToc, 16);
                long entryCount = ByteUtil.readLong(lastToc, 24);

                // 5: last TOC entry
                if (type != 5) {
                    throw new Exception("Unexpected Chunk Type. " +
                            "Expected LAST_TOC_ENTRY, found " + type);
                }

                byte[] tocHeader = new byte[20];
                // Follows the chain of TOC pages from the last one back toward the start: each
                // 20-byte page header holds its type, its length, the offset of the page before it
                // at 8, and its record count at 16. An offset of 0 or less ends the chain.
                while (offset > 0) {
                    source.seek(offset);
                    if (!readFully(tocHeader, 20))
                        return null;

                    long tocOffset = offset;

                    type = ByteUtil.readInt(tocHeader, 0);
                    offset = ByteUtil.readLong(tocHeader, 8);
                    int count = ByteUtil.readInt(tocHeader, 16);

                    // 4: TOC entry
                    if (type != 4) {
                        throw new Exception("Unexpected Chunk Type. " +
                                "Expected TOC_ENTRY, found " + type);
                    }

                    // Only the page's offset and record count are stored here; the records
                    // themselves are read later through readTocAt.
                    ChunkPage part = new ChunkPage(this, tocOffset, count);
                    list.add(part);
                }

                if (list.size() > 0) {
                    // Pages were collected from last to first, so reversing puts them in file
                    // order. With pages at 100, 5000 and 9000, the walk yields 9000, 5000, 100 and
                    // the index gets 100, 5000, 9000.
                    Collections.reverse(list);

                    toc = new ChunkIndex(list);
                    toc.setTotalSize(totalSize);
                    toc.setEntryCount(entryCount);
                }

                // Stays null when the trailer's offset is 0 or less, since no pages were found and
                // no index was built.
                return toc;
            } finally {
                // Runs on every exit, including the early null returns and exceptions, so the
                // caller's stream position is kept.
                source.seek(savedPos);
            }
        } finally {
            release();
        }
    }

    /**
     * Reads the records of one TOC page at an absolute offset and then returns to the previous
     * position. The first 8 bytes read are the page's type and length prefix, which readTocEntries
     * does not expect to see.
     */
    @SneakyThrows
    public List readTocAt(long offset) {
        acquire();
        try {
            long savedPos = source.getPosition();
            try {
                source.seek(offset);

                if (!readFully(buffer, 8))
                    throw new Exception("Unexpected end of stream: " + offset);
                return readTocEntries();
            } finally {
                source.seek(savedPos);
            }
        } finally {
            release();
        }
    }

    /**
     * Wraps readTocEntries in the busy flag for callers such as verifyArchive that do not already
     * hold it.
     */
    private List readTocLocked() {
        acquire();
        try {
            return readTocEntries();
        } finally {
            release();
        }
    }

    /**
     * Expects the stream just past a TOC page's 8-byte prefix: 12 bytes of previous-page offset
     * and record count, then that many records.
     */
    @SneakyThrows
    private List readTocEntries() {
        if (!readFully(buffer, 12))
            throw new Exception("Unexpected end of stream");

        // The record count sits after the 8-byte previous-page offset, which this method does not
        // use.
        int indexLength = ByteUtil.readInt(buffer, 8);

        List refs = new ArrayList();
        for (int i = 0; i < indexLength; i++) {
            // Each record has a 40-byte fixed part: entry id, first and last chunk ids, size, then
            // the lengths of the path name and file name that follow it.
            if (!readFully(buffer, 40))
                return null;

            long entryId = ByteUtil.readLong(buffer, 0);
            long startId = ByteUtil.readLong(buffer, 8);
            long endId = ByteUtil.readLong(buffer, 16);
            long size = ByteUtil.readLong(buffer, 24);
            int pathNameSize = ByteUtil.readInt(buffer, 32);
            int fileNameSize = ByteUtil.readInt(buffer, 36);

            // Both lengths are checked before any array is allocated, so a corrupt length cannot
            // request more bytes than remain in the file.
            checkSize(pathNameSize);
            checkSize(fileNameSize);

            // A path-name length of zero gives a null PathName instead of one built from an empty
            // string.
            byte[] pathNameBuf = (pathNameSize == 0) ? null : new byte[pathNameSize];
            if ((pathNameBuf != null) && !readFully(pathNameBuf, pathNameSize))
                return null;

            byte[] fileNameBuf = new byte[fileNameSize];
            if (!readFully(fileNameBuf, fileNameSize))
                return null;

            PathName pathName = (pathNameBuf == null) ? null : new PathName(new String(pathNameBuf, charset));
            ArchiveSource entry = new ArchiveSource(entryId, pathName, new String(fileNameBuf, charset), size);

            ChunkRef ref = new ChunkRef(entry, startId, endId, size);
            refs.add(ref);
        }

        return refs;
    }

    /**
     * Public, locked form of readNextChunk. The mode decides whether the chunk's data is read,
     * skipped or left for later.
     */
    public ArchiveRecord nextChunk(ReadMode type) {
        acquire();
        try {
            return readNextChunk(type);
        } finally {
            release();
        }
    }

    /**
     * Not locked; callers must already hold the busy flag, which is why readRecord can call it
     * while the flag it took in readAsync is still held.
     */
    @SneakyThrows
    private ArchiveRecord readNextChunk(ReadMode type) {
        // Data left unread by a NOTHING-mode read is skipped here first, so the next 8 bytes read
        // are a chunk prefix and not leftover data.
        if (pendingSkip > 0) {
            skipBytes(pendingSkip);
            pendingSkip = 0;
        }

        // A clean end of stream before any byte of the prefix means no more chunks; a stream that
        // ends partway through the prefix throws in readFully.
        if (!readFully(buffer, 8))
            return null;        // the next chunk is not available

        // The chunk length includes the 8-byte prefix itself, which is why each branch passes
        // chunkLength - 8.
        int chunkType = ByteUtil.readInt(buffer, 0);
        int chunkLength = ByteUtil.readInt(buffer, 4);

        switch (chunkType) {
            case 1:     // first chunk of an entry
                return readFirstChunk(chunkLength - 8, type);

            case 2:     // middle chunk
                return readMiddleChunk(chunkLength - 8, type);

            case 3:     // end of entry
                return readEntryEnd();

            // TOC pages found in the chunk stream are stepped over, and the call recurses to
            // return the next real chunk.
            case 4:     // TOC entry
                skipBytes(chunkLength - 8);
                return readNextChunk(type);

            // The trailer is the last thing in the file, so reaching it means no more chunks.
            case 5:     // last TOC entry
                return null;
        }

        throw new Exception("Invalid chunk type found: " + chunkType);
    }

    /**
     * Reads all remaining chunk data
     */
    public void readChunkData(ArchiveRecord chunk) {
        // A zero-length chunk allocates nothing, but any pending skip is still cleared.
        if (chunk.getDataLength() == 0) {
            pendingSkip = 0;
            return;
        }

        // Guards the allocation below against a length larger than what is left in the file.
        checkSize(chunk.getDataLength());
        byte[] buffer = new byte[chunk.getDataLength()];
        readFully(buffer, chunk.getDataLength());
        chunk.setData(chunk.getOffset(), buffer, chunk.getDataLength());
        // The data has now been consumed, so nothing is left to skip before the next prefix.
        pendingSkip = 0;
    }

    /**
     * Consumes the chunk's data without keeping it. When posterior is true, the listener still
     * gets the skipped chunk, with no readiness.
     */
    public void skipChunk(ArchiveRecord chunk, boolean posterior) {
        skipBytes(chunk.getDataLength());
        pendingSkip = 0;

        if (posterior)
            listener.submit(chunk, null);
    }

    @SneakyThrows
    private void skipBytes(long count) {
        StreamUtil.skipFully(source, count);
    }

    /**
     * Records the chunk's entry id in this reader, where later ArchiveRecord constructors pick it
     * up, then passes the chunk to the listener under the busy flag.
     */
    public void notifyChunk(ArchiveRecord chunk) {
        acquire();
        try {
            entryId = chunk.getEntryId();
            listener.submit(chunk, null);
        } finally {
            release();
        }
    }

    /**
     * A mutual-exclusion flag built on the monitor, so exclusion can last past the synchronized
     * method itself, even across threads as readAsync needs. It is not reentrant: a thread that
     * already holds the flag and calls this again waits forever.
     */
    private synchronized void acquire() {
        if (busy) {
            waiters++;
            try {
                // wait releases the monitor, so release can run on another thread; the loop checks
                // busy again because a different waiter may have taken the flag first.
                while (busy) {
                    try {
                        wait();
                    } catch (Throwable e) {
                    }
                }
            } finally {
                waiters--;
            }
        }
        busy = true;
    }

    private synchronized void release() {
        busy = false;
        // notifyAll is only needed when some thread is counted as waiting in acquire.
        if (waiters > 0)
            notifyAll();
    }

    /**
     * Hands off ownership of the busy flag: it is taken here, and the task's readRecord gives it
     * back in its finally block.
     */
    public void readAsync(ArchiveRecord chunk, Readiness readiness, ReadCallback listener) {
        acquire();  // do acquire; don't release until task completes
        try {
            submit(new ReadTask(this, chunk, readiness, listener));
        } catch (Throwable error) {
            // If the task never got to a worker, nothing else would release the flag, so it is
            // released here before the error is rethrown.
            release();
            throw error;
        }
    }

    /**
     * Runs on a worker thread while holding the flag taken by readAsync. It delivers the given
     * record and then each following chunk to the listener until readiness reports ready or a
     * marker chunk has been delivered.
     */
    @SneakyThrows
    private void readRecord(ArchiveRecord chunk, Readiness readiness) {
        try {
            // For a record that is not a chunk start, its data was not read yet; it is read now
            // and checked against the CRC that verifyChunk stored on it earlier.
            if (!chunk.isChunkStart()) {
                readChunkData(chunk);
                verifyChunk(chunk, chunk.getCrc());
            }

            listener.submit(chunk, readiness);

            ArchiveRecord next = readNextChunk(ReadMode.READ);
            while (next != null) {
                // Readiness is checked before each delivery, so a chunk already read when the
                // reader becomes ready is not passed to the listener.
                if (readiness.isReady())
                    break;

                listener.submit(next, readiness);

                if (next.isMarker())
                    break;

                next = readNextChunk(ReadMode.READ);
            }
            // The loop ends with null only when the chunk stream ran out before a marker chunk was
            // reached.
            if (next == null)
                throw new Exception("Archive ends inside entry " + chunk.getHandle().getName());
        } finally {
            release();
        }
    }

    public void forwardChunk(ArchiveRecord chunk) {
        listener.entryComplete(chunk);
    }

    /**
     * Reads the header that starts a new entry and returns a record for it. The data either is
     * read, is skipped, or waits in pendingSkip, depending on the mode.
     */
    @SneakyThrows
    private ArchiveRecord readFirstChunk(int remainingLength, ReadMode type) {
        // Without CRC the fixed part is 36 bytes; with CRC an 8-byte checksum follows at offset
        // 36, giving 44.
        if (crc == null) {
            readFully(buffer, 36);
        } else {
            readFully(buffer, 44);
        }

        long entryId = ByteUtil.readLong(buffer, 0);
        long chunkId = ByteUtil.readLong(buffer, 8);
        long entrySize = ByteUtil.readLong(buffer, 16);
        int method = ByteUtil.readInt(buffer, 24);
        int uncompressedSize = ByteUtil.readInt(buffer, 28);
        int fileNameSize = ByteUtil.readInt(buffer, 32);

        long crcValue = 0;
        if (crc != null)
            crcValue = ByteUtil.readLong(buffer, 36);

        // A first chunk while an entry is still open means the previous entry's end chunk was
        // never seen.
        if (currentEntry != null) {
            throw new Exception("Unexpected chunk - expected start of entry - still have entry [" + currentEntry.getId() + "]: found: entry=" + entryId + ", chunk=" + chunkId);
        }

        int headerLength = (crc == null) ? 36 : 44;
        // The name must fit inside the chunk after the fixed header, so a negative or oversized
        // length is rejected before anything is allocated.
        if ((fileNameSize < 0) || (fileNameSize > remainingLength - headerLength)) {
            throw new Exception("Invalid file name size: " + fileNameSize + ", entry=" + entryId + ", chunk=" + chunkId);
        }
        checkSize(fileNameSize);

        byte[] fileName = new byte[fileNameSize];
        readFully(fileName, fileNameSize);

        String name = new String(fileName, charset);

        // What remains after the fixed header and the name is chunk data. For example, chunkLength
        // 100 without CRC gives remainingLength 92, and a 10-byte name leaves 92 - 36 - 10 = 46
        // data bytes.
        int dataLength;
        if (crc == null)
            dataLength = remainingLength - 36 - fileNameSize;
        else
            dataLength = remainingLength - 44 - fileNameSize;

        PathName pathName = null;
        // Names ending in a slash get a fixed marker PathName; all other first chunks have a null
        // path.
        if (name.endsWith("/")) {   // is directory
            pathName = new PathName("//DIRECTORY//");
        }

        ArchiveSource entry = new ArchiveSource(entryId, pathName, name, entrySize);
        ArchiveRecord chunk = new ArchiveRecord(this.entryId, entry, chunkId);
        chunk.setHeader(method, dataLength);
        chunk.setSize(uncompressedSize);

        // A first chunk with no data does not open an entry, so currentEntry stays null and no CRC
        // check runs.
        if (dataLength > 0) {
            currentEntry = entry;
            switch (type) {
                case READ:
                    readChunkData(chunk);
                    break;
                case SKIP:
                    skipChunk(chunk, true);
                    break;
                case NOTHING:
                    // Nothing is read; the data is consumed at the start of the next
                    // readNextChunk.
                    pendingSkip = chunk.getDataLength();
                    break;
            }
            // Runs after the mode's handling, so in READ mode the data is already in the record
            // when its CRC is computed.
            verifyChunk(chunk, crcValue);
        }

        return chunk;
    }

    /**
     * Reads a continuation chunk of the open entry. The fixed header is 24 bytes, or 32 with CRC;
     * the data is handled by mode as for a first chunk.
     */
    private ArchiveRecord readMiddleChunk(int remainingLength, ReadMode type) throws CRCError {
        if (crc == null) {
            readFully(buffer, 24);
        } else {
            readFully(buffer, 32);
        }

        long entryId = ByteUtil.readLong(buffer, 0);
        long chunkId = ByteUtil.readLong(buffer, 8);
        int method = ByteUtil.readInt(buffer, 16);
        int uncompressedSize = ByteUtil.readInt(buffer, 20);

        long crcValue = 0;
        if (crc != null)
            crcValue = ByteUtil.readLong(buffer, 24);

        // A middle chunk is only valid inside an entry opened by a first chunk that had data.
        if (currentEntry == null) {
            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found middle chunk for: [" + entryId + "," + chunkId + "]");
        }

        if (entryId != currentEntry.getId()) {
            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + entryId + ", chunk=" + chunkId);
        }

        // For example, with CRC and chunkLength 72, remainingLength is 64 and the data is 64 - 32
        // = 32 bytes.
        int dataLength;
        if (crc == null)
            dataLength = remainingLength - 24;
        else
            dataLength = remainingLength - 32;

        ArchiveRecord chunk = new ArchiveRecord(this.entryId, currentEntry, chunkId);
        chunk.setHeader(method, dataLength);
        chunk.setSize(uncompressedSize);

        switch (type) {
            case READ:
                readChunkData(chunk);
                break;
            case SKIP:
                skipChunk(chunk, true);
                break;
            case NOTHING:
                pendingSkip = chunk.getDataLength();
                break;
        }

        verifyChunk(chunk, crcValue);

        return chunk;
    }

    /**
     * Only has an effect when the archive header enabled CRC. Records that are chunk starts are
     * checked now when verification is on; otherwise the expected value is stored on the record
     * for a later check.
     */
    private void verifyChunk(ArchiveRecord chunk, long crcValue) throws CRCError {
        if (crc != null) {
            if (verifyCrc && chunk.isChunkStart()) {
                // The checksum object is shared by all chunks, so it must be reset before each
                // calculation.
                crc.reset();
                if (chunk.updateCrc(crc) != crcValue) {
                    throw new CRCError();
                }
            } else {
                chunk.setCrc(crcValue);
            }
        }
    }

    /**
     * Reads the 16-byte end-of-entry chunk, checks that it closes the open entry, and returns a
     * marker record.
     */
    private ArchiveRecord readEntryEnd() {
        readFully(buffer, 16);

        long entryId = ByteUtil.readLong(buffer, 0);
        long chunkId = ByteUtil.readLong(buffer, 8);

        if (currentEntry == null) {
            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found last chunk for: [" + entryId + "," + chunkId + "]");
        }

        if (entryId != currentEntry.getId()) {
            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + entryId + ", chunk=" + chunkId);
        }

        ArchiveRecord chunk = new ArchiveRecord(this.entryId, currentEntry, chunkId);
        chunk.setMarker(true);

        // Clears the open entry, so the next chunk must be a first chunk.
        currentEntry = null;

        return chunk;
    }

    /**
     * The identifier is 12 bytes: an 8-byte magic number followed by a 4-byte version.
     */
    @SneakyThrows
    private void readMagic() {
        byte[] fileIdBuf = new byte[12];
        readFully(fileIdBuf, 12);
        magic = ByteUtil.readLong(fileIdBuf, 0);

        long fileId = 132623518077183L;    // archive file identifier
        if (magic != fileId) {
            throw new Exception("Not an archive");
        }

        version = ByteUtil.readInt(fileIdBuf, 8);
    }

    /**
     * The header is 13 bytes: an 8-byte timestamp, a 1-byte CRC flag and a 4-byte comment length,
     * then the comment itself.
     */
    private void readArchiveHeader(boolean isArchive) {
        if (isArchive) {
            readMagic();
        }

        byte[] archiveHeader = new byte[13];
        readFully(archiveHeader, 13);
        timestamp = ByteUtil.readLong(archiveHeader, 0);

        // The CRC flag decides the header sizes used for every later chunk: 36 or 44 for first
        // chunks, 24 or 32 for middle chunks.
        if (ByteUtil.readBoolean(archiveHeader, 8)) {
            crc = new CRC32();
        } else {
            crc = null;
        }

        int commentSize = ByteUtil.readInt(archiveHeader, 9);
        // A zero-length comment is stored as null, not as an empty string.
        if (commentSize == 0) {
            comment = null;
        } else {
            checkSize(commentSize);
            byte[] commentBuffer = new byte[commentSize];
            readFully(commentBuffer, commentSize);
            comment = new String(commentBuffer, charset);
        }
    }

    /**
     * Rejects negative sizes always. On a seekable source with a known position, it also rejects
     * sizes larger than the bytes left; for example, size 1000 at position 9500 of a 10000-byte
     * file fails because 1000 exceeds 500.
     */
    @SneakyThrows
    private void checkSize(long size) {
        if (size < 0)
            throw new Exception("Invalid size found: " + size);

        if (source.isSeekable()) {
            long position = source.getPosition();
            if ((position != -1) && (size > source.size() - position))
                throw new Exception("Size exceeds the remaining archive data: " + size);
        }
    }

    /**
     * Loops because a single source read may return fewer bytes than asked for. Returns false only
     * when the stream ends before the first byte; ending later throws, so a record is never half
     * read in silence.
     */
    @SneakyThrows
    private synchronized boolean readFully(byte[] buffer, int length) {
        int offset = 0;

        int remaining = length;
        while (remaining > 0) {
            int readLen = source.read(buffer, offset, remaining);
            if (readLen == -1) {
                if (offset == 0)
                    return false;

                throw new Exception("Unexpected end of stream");
            }

            offset = offset + readLen;
            remaining = remaining - readLen;
        }

        return true;
    }

    /**
     * Reuses an idle worker if there is one; otherwise it starts a new thread for the task and
     * counts it in activeThreads, which close waits on.
     */
    private synchronized void submit(Runnable chunkReadTask) {
        if ((idleThreads == null) || idleThreads.isEmpty()) {
            ReaderWorker worker = new ReaderWorker(this, chunkReadTask);
            // ListUtil.append is given the current list, which is null until the first worker is
            // added.
            threads = ListUtil.append(threads, worker);
            Thread thread = new Thread(worker, "Archive Reader");
            thread.start();
            activeThreads++;
        } else {
            ReaderWorker worker = (ReaderWorker) idleThreads.pop();
            worker.setPending(chunkReadTask);
        }
    }

    /**
     * Called by a worker that has finished its task; after close has cleared threads, the worker
     * is not put back in the pool.
     */
    public synchronized void addIdleThread(ReaderWorker thread) {
        if (threads == null)
            return;

        if (idleThreads == null)
            idleThreads = new Stack();

        idleThreads.add(thread);
    }

    /**
     * notifyAll wakes close, which is waiting for activeThreads to reach zero.
     */
    public synchronized void threadFinished(ReaderWorker worker) {
        activeThreads--;
        if (threads != null) {
            threads.remove(worker);
        }
        notifyAll();
    }

    /**
     * Rewinds a seekable source to the start of the chunk data. It returns false, and does not
     * rethrow, when the source cannot seek or the seek fails.
     */
    public boolean tryRecover() {
        if (source.isSeekable()) {
            try {
                if (magic == 0) {
                    seek(0);
                } else {
                    // A nonzero magic lands just past the 12-byte identifier and version.
                    seek(12);
                }

                return true;
            } catch (Throwable e) {
                // ignore - we're recovering; don't care about specific errors
                return false;
            }
        }

        return false;
    }

    /**
     * Besides moving the stream, it drops any deferred skip and the open entry, since both
     * describe the old position.
     */
    public void seek(long position) {
        acquire();
        try {
            source.seek(position);
            pendingSkip = 0;
            currentEntry = null;
        } finally {
            release();
        }
    }

    /**
     * Scans the rest of the archive in order. It checks that entry ids start at 1 and go up by
     * one, that chunk ids within each entry go up from 0, and that the TOC pages and trailer agree
     * with the entries it counted. It returns the entry count and throws on the first mismatch.
     */
    @SneakyThrows
    public long verifyArchive(boolean verbose) {
        long entryCount = 0;
        long chunkCount = 0;

        long testEntryId = 1;
        long testChunkId = 0;
        // Starts true, so an archive that contains no entries passes the final check.
        boolean lastChunkFound = true;
        boolean tocFound = false;
        boolean moreRecords = true;

        long tocEntries = 0;
        long currentTocOffset = -1;

        while (moreRecords) {
            ArchiveRecord chunk = null;
            // Saved before the prefix is read, so a TOC page is recorded by its start offset,
            // which is the value the trailer must point to.
            long itemOffset = source.getPosition();

            if (!readFully(buffer, 8))
                break;

            int chunkType = ByteUtil.readInt(buffer, 0);
            int chunkLength = ByteUtil.readInt(buffer, 4);

            switch (chunkType) {
                case 1:     // first chunk of an entry
                    chunkCount++;
                    chunk = readFirstChunk(chunkLength - 8, ReadMode.READ);
                    if (verbose) {
                        ArchiveSource entry = chunk.getHandle();
                        System.out.println("Checking: [" + entry.getId() + "]: " + entry.getName() + ", size=" + entry.getSize());
                    }
                    break;

                case 2:     // middle chunk
                    chunkCount++;
                    chunk = readMiddleChunk(chunkLength - 8, ReadMode.READ);
                    break;

                case 3:     // end of entry
                    chunkCount++;
                    chunk = readEntryEnd();
                    break;

                case 4:     // TOC entry
                    // The page's records are counted but not checked one by one; only their total
                    // is compared at the end.
                    List list = readTocLocked();
                    if (list == null) {
                        throw new Exception("Could not read TOC part");
                    }

                    tocEntries = tocEntries + list.size();
                    currentTocOffset = itemOffset;
                    break;

                case 5:     // last TOC entry
                    // After the 8-byte prefix, the trailer holds three longs: last page offset,
                    // total size and entry count.
                    if (!readFully(buffer, 24)) {
                        throw new Exception("Last TOC has not been properly written");
                    }

                    long tocOffset = ByteUtil.readLong(buffer, 0);
                    long totalSize = ByteUtil.readLong(buffer, 8);
                    long lastTocEntryCount = ByteUtil.readLong(buffer, 16);

                    if (tocOffset != currentTocOffset) {
                        throw new Exception("Last TOC does not refer to the offset of the last TOC entry. Expected " +
                                currentTocOffset + ", but found: " + tocOffset);
                    }

                    if (lastTocEntryCount != entryCount) {
                        throw new Exception("Last TOC has incorrect number of entries. Expected " +
                                entryCount + ", but found: " + lastTocEntryCount);
                    }

                    moreRecords = false;
                    tocFound = true;
                    break;
            }

            if (chunk != null) {
                // Each chunk must carry exactly the expected entry id and chunk id. For example, a
                // first chunk of entry 1 with chunk id 0 raises the count and expects chunk 1
                // next; a later chunk that ends the entry moves on to entry 2, chunk 0.
                if ((chunk.getHandle().getId() == testEntryId) && (chunk.getOffset() == testChunkId)) {
                    if (chunk.isEnd()) {
                        entryCount++;
                        testEntryId++;
                        testChunkId = 0;
                        lastChunkFound = true;
                    } else if (chunk.isEntryStart()) {
                        entryCount++;
                        testChunkId++;
                        lastChunkFound = false;
                    } else if (chunk.isMarker()) {
                        testEntryId++;
                        testChunkId = 0;
                        lastChunkFound = true;
                    } else {
                        testChunkId++;
                    }
                } else {
                    throw new Exception("Unexpected chunk: expected entry [eid=" + testEntryId + ", cid=" + testChunkId + "] " +
                            "but found: [eid=" + chunk.getHandle().getId() + ", cid=" + chunk.getOffset() + "]");
                }
            }
        }

        // Scanning stopped while an entry was still open, without its end chunk.
        if (!lastChunkFound) {
            throw new Exception("Last chunk not found for entry: [eid=" + testEntryId + ", cid=" + testChunkId + "]");
        }

        if (!tocFound) {
            throw new Exception("Last TOC chunk not found");
        }

        // The records in all TOC pages must add up to the number of entries found in the chunk
        // stream.
        if (tocEntries != entryCount) {
            throw new Exception("TOC does not contain the correct number of entries. Expected " +
                    entryCount + ", but TOC contains: " + tocEntries);
        }

        if (verbose) {
            System.out.println("Archive has no detectable errors (is good):");
            System.out.println("  Number of entries: " + entryCount);
            System.out.println("  Number of chunks:  " + chunkCount);
        }

        return entryCount;
    }

    /**
     * Entry point for read tasks: reads the given record and the chunks following it
     */
    public static void performRead(ArchiveReader reader, ArchiveRecord chunk, Readiness readiness) {
        // Runs readRecord on the calling thread; the busy flag must already be held, because
        // readRecord releases it when done.
        reader.readRecord(chunk, readiness);
    }

}
