/*
 * Reads a sequential archive stream through an InflaterStream, validating its header and walking
 * tagged records entry by entry. readNextEntry skips the unread data of the current entry, checks
 * CRC records against the stream checksum, passes over random-access tables, and returns the next
 * entry as a bounded stream. When the header gives an index offset and the source can seek,
 * getEntry follows the chain of random-access tables to jump straight to an entry and caches the
 * table that held it; otherwise it falls back to the inherited lookup. The constructors and rewind
 * both go through readHeader, which resets the entry counter.
 */
package app.archive;

import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NativeArchiveReader extends AbstractArchiveReader {
    // Attributes
    private ArchiveSource2 source;
    private InflaterStream stream;
    private boolean seekable;
    private int compressionLevel;
    /**
     * Reported by getPosition; readNextEntry advances it and getEntry presets it before reading.
     */
    private long entryNumber;
    /**
     * The entry last returned; its remaining data is skipped before the next record is read.
     */
    private ReadEntry currentEntry;
    private int formatVersion;
    private String created;
    private String archiveComment;
    /**
     * -1 from the header marks an archive without a random-access table.
     */
    private long indexOffset;
    /**
     * Entry number of the first offset in ratOffsets, or -1 while nothing is cached.
     */
    private long ratBase;
    private long ratCursor;
    private long[] ratOffsets;

    public NativeArchiveReader(ArchiveSource2 source) {
        this(source, false);
    }

    public NativeArchiveReader(ArchiveSource2 source, boolean headerless) {
        this.source = source;
        ratBase = -1;
        ratCursor = -1;
        ratOffsets = null;
        if (source.isSeekable())
            seekable = true;

        readHeader(this.source, headerless);
    }

    public NativeArchiveReader(ArchiveSource2 base, int cache, boolean headerless)
            throws IOException {
        // With cache equal to 2 the reader is always seekable, and a non-seekable source is
        // wrapped in a CachingSource.
        if (cache == 2) {
            if (base.isSeekable())
                this.source = base;
            else
                this.source = new CachingSource(null, base);
            seekable = true;
        }
        else {
            this.source = base;
            seekable = base.isSeekable();
        }
        ratBase = -1;
        ratCursor = -1;
        ratOffsets = null;
        readHeader(this.source, headerless);
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getCreated() {
        return created;
    }

    public String getArchiveComment() {
        return archiveComment;
    }

    public XmlElement parseComment()
            throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {
        if (getArchiveComment() == null) return null;
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(getArchiveComment()));
        return doc.getRoot();

    }

    public boolean isIndexed() {
        if (indexOffset == -1)
            return false;
        return true;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    @Override
    public boolean rewind() {
        if (!seekable)
            return false;
        // Returns to the start and parses the header again, which also resets entryNumber and
        // currentEntry.
        source.seek(0);
        readHeader(source, false);
        return true;
    }

    @Override
    public long getPosition() {
        return entryNumber;
    }

    @Override
    public EntryHandle readNextEntry(boolean rewind) {
        try {
            long entryCrc = 0;
            long readCrc = 0;
            boolean crcFound = true;
            // The rest of the current entry is skipped first so the stream sits at the next
            // record; the checksum gathered over that entry is then compared with the CRC record
            // that follows.
            if (currentEntry != null) {
                currentEntry.skipData();
                crcFound = stream.hasCrc();
                if (crcFound) {
                    readCrc = stream.getChecksum();
                }
            }
            boolean searching = true;
            long tag;
            while (searching) {
                tag = stream.readLong();
                // End of stream: with rewind set, reading restarts from the archive start and the
                // search continues; otherwise null is returned.
                if (tag == -1) {
                    if (rewind)
                        rewind();
                    else
                        return null;
                }
                else if (tag == 280379743338241L) {
                    // CRC of the previous entry
                    entryCrc = stream.readLong();
                    // Compared only when the stream reports a checksum for the entry just skipped.
                    if (crcFound && (readCrc != entryCrc))
                        throw new Exception("Archive is corrupt at entry number " + entryNumber +
                                ": invalid CRC value. Expected " + entryCrc + " found: " + readCrc);
                }
                else if (tag == 280379743338240L) {
                    // Start of the next entry
                    searching = false;
                }
                else if (tag == 280379743338242L) {
                    // Random access table
                    skipRat();
                }
                else {
                    throw new Exception("Archive is corrupt at entry number " + entryNumber +
                            ": invalid entry type: " + tag);
                }
            }
            // Afterwards entryNumber is one past the zero-based number of the entry being
            // returned, matching how getEntry presets it.
            entryNumber += 1;
            // Entry fields in order: name, content type, directory flag and length. The entry's
            // data is then exposed through a view bounded to length bytes.
            String name = stream.readString();
            String contentType = stream.readString();
            boolean directory = stream.readBoolean();
            long length = stream.readLong();
            if (length == -1)
                throw new Exception("Archive contains an undefined length (-1) for entry: " +
                        entryNumber + " name=" + name);
            stream.restart(length);
            ArchiveSource2 source = new BoundedSeekableStream(stream, length);
            source.setContentType(contentType);
            currentEntry = new ReadEntry(name, contentType, directory,
                    new EntryInputStream(source), length);
            return currentEntry;
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads past a table met during sequential reading: an int, the next-table offset, the count
     * and that many offsets, and then it requires the end tag.
     */
    private void skipRat() {
        try {
            stream.readInt();
            stream.readLong();
            int count = stream.readInt();
            for (int i = 0; i < count; i += 1) {
                stream.readLong();
            }
            long tag = stream.readLong();
            if (tag != 280379743338243L)
                throw new Exception("Archive is corrupt - missing end of RAT entry.");
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public EntryHandle getEntry(long entryNumber) {
        long requested = entryNumber;
        try {
            if (isIndexed() && seekable) {
                // Fast path: when the cached table covers the request, it seeks straight to the
                // stored offset. With ratBase 1000 and 500 offsets, entry 1200 uses
                // ratOffsets[200].
                if ((ratOffsets != null) && (ratBase != -1)) {
                    long relative = entryNumber - ratBase;
                    if ((relative > 0) && (relative < ratOffsets.length)) {
                        // Cache Hit
                        long offset = ratOffsets[(int) relative];
                        stream.seekTo(offset);
                        currentEntry = null;
                        this.entryNumber = requested;
                        return readNextEntry(false);
                    }
                }
                // Otherwise the chain is walked from indexOffset. Each table gives the next
                // table's offset and its count, and the request is reduced by each count it
                // passes, so ratBase ends as the first entry number of the table that holds it.
                ratBase = 0;
                ratOffsets = null;
                long offset = indexOffset;
                boolean searching = true;
                while (searching && (offset != -1)) {
                    stream.seekTo(offset);
                    long tag = stream.readLong();
                    if (tag != 280379743338242L)
                        throw new Exception("Archive is corrupt. Did not find RAT at: " + offset);
                    stream.readInt();
                    offset = stream.readLong();
                    int count = stream.readInt();
                    if (count < 0)
                        throw new Exception("Archive is corrupt. Invalid RAT entry count: " + count);
                    if (entryNumber >= count) {
                        entryNumber -= count;
                        ratBase += count;
                    }
                    else {
                        ratOffsets = readRatOffsets(count);
                        searching = false;
                    }
                }
                // The chain ended at offset -1 before reaching a table that covers the entry.
                if (ratOffsets == null)
                    return null;
                offset = ratOffsets[(int) entryNumber];
                stream.seekTo(offset);
                // Cleared so readNextEntry does not skip data from a position the seek has already
                // left.
                currentEntry = null;
                this.entryNumber = requested;
                return readNextEntry(false);
            }
            else
                return super.getEntry(entryNumber);
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private long[] readRatOffsets(int count) throws Exception {
        // Starts at most 1024 long and doubles, capped at count, so a large declared count
        // allocates only as offsets are actually read: count 3000 gives 1024, 2048, then 3000.
        long[] offsets = new long[Math.min(count, 1024)];
        for (int i = 0; i < count; i += 1) {
            if (i == offsets.length) {
                offsets = Arrays.copyOf(offsets,
                        (int) Math.min((long) count, 2L * offsets.length));
            }
            offsets[i] = stream.readLong();
        }
        return offsets;
    }

    private void readHeader(ArchiveSource2 source, boolean headerless) {
        try {
            stream = new InflaterStream(source);
            if (!headerless) {
                // Unless headerless, the magic number and version come first; the creation string,
                // comment, compression level and index offset follow in every case.
                long magic = stream.readLong();
                if (magic != 132623518077183L)
                    throw new Exception("Not a Quillmark archive. Invalid magic number");
                formatVersion = stream.readInt();
                if (formatVersion != 2)
                    throw new Exception("Archive version not supported. " +
                            "Found version " + formatVersion +
                            " but this reader supports version " + 2);
            }
            else {
                formatVersion = 2;
            }
            created = stream.readString();
            archiveComment = stream.readString();
            compressionLevel = stream.readInt();
            indexOffset = stream.readLong();
            // A positive compression level switches the rest of the stream to inflation.
            if (compressionLevel > 0) {
                stream.enableInflation();
            }
            entryNumber = 0;
            currentEntry = null;
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before the source it reads from, and both fields are nulled so a
        // second close does nothing.
        if (stream != null) {
            stream.close();
            stream = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
