/*
 * Reads entries from an archive through an ArchiveReader. On first use it wires a chain in which
 * the reader feeds a Prefetcher, the Prefetcher feeds an OrderedWriteQueue, and the queue feeds an
 * ArcInputListener, so records the reader emits reach currentEntry. Entries are read in sequence
 * by readNextEntry, or by position through the table of contents when the reader has one. Each
 * entry found gets a new id from entryCounter and is announced to the reader by registerEntry
 * before its first chunk is read. writeEntry and addEntry hand the current entry to a downstream
 * listener, and close shuts the parts down in a fixed order.
 */
package app.archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An archive input that reads its entries through an {@link ArchiveReader}
 */
public class ArchiveArcInput extends AbstractArchiveReader {
    private ArchiveReader reader;
    private Prefetcher prefetcher;
    private OrderedWriteQueue queue;
    private boolean initialized;
    private boolean closed;
    /**
     * Last entry id handed out; it stays zero until the first entry is registered.
     */
    private long entryCounter;
    /**
     * Package-visible so that ArcInputListener can deliver records to it; each successful read
     * replaces it.
     */
    RecordEntryHandle currentEntry;

    public ArchiveArcInput(ArchiveSource2 in) {
        this(in, false);
    }
    public ArchiveArcInput(ArchiveSource2 in, boolean headerless) {
        if(headerless) {
            // Only the headerless path passes the magic number and version the caller has already
            // read; otherwise the reader reads them itself.
            reader = new ArchiveReader(in, 132623518077183L, 3);
        } else {
            reader = new ArchiveReader(in);
        }
        prefetcher = null;
        initialized = false;
        currentEntry = null;
        closed = false;
        init();
    }

    public String getMeta() {
        return reader.getComment();
    }

    public Date getCreated() {
        return new Date(reader.getTimestamp());
    }

    public int getVersion() {
        return reader.getVersion();
    }

    public boolean isCrcUsed() {
        return reader.hasCrc();
    }

    public void setCrcCheck(boolean state) {
        reader.setVerifyCrc(state);
    }

    public void setTocEnabled(boolean state) {
        reader.setTocEnabled(state);
    }

    /**
     * The archive comment is parsed as an XML document, and null is returned when the archive has
     * no comment.
     */
    public XmlElement getXml() throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {
        if(reader.getComment()==null) {
            return null;
        } else {            
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(reader.getComment()));
            return doc.getRoot();
        }
    }
    @Override
    public boolean rewind() {
        // Fails without touching the position when the reader cannot recover.
        if(reader.tryRecover()) {
            if(initialized) {
                // re-read the archive header
                reader.readHeader();
            }
            setPosition(-1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isRandomAccess() {
        return reader.isTocEnabled();
    }
    @Override
    public long countEntries(boolean rewind) throws IOException {
        // With a TOC the count is its entry count. Without one, counting falls back to the base class.
        ChunkIndex index = reader.readToc();
        if(index==null) {
            return super.countEntries(rewind);
        } else {
            return index.getEntryCount();
        }
    }
    /**
     * Returns -1 when the archive has no table of contents, and otherwise the total size recorded
     * in it.
     */
    public long getUncompressedSize() {
        ChunkIndex index = reader.readToc();
        if(index==null) {
            return -1;
        } else {
            return index.getTotalSize();
        }
    }

    @Override
    public EntryHandle readNextEntry(boolean rewind) {
        init();
        // A null record means the archive has no more chunks, so null is returned as the end
        // marker.
        ArchiveRecord rec = reader.nextChunk(ReadMode.NOTHING);
        if(rec==null) return null;
        if(rec.isEntryStart()) {
            rec.setEntryId(registerEntry(rec.getHandle().getId()));
        } else {
            // Not at an entry start: locate the entry via the TOC if there is one
            ChunkIndex toc = reader.readToc();
            if(toc!=null) {
                // The chunk for the current position is looked up and re-read from its start, so
                // the returned entry begins at a proper boundary.
                ChunkRef ref = toc.findChunk(getPosition());
                if(ref==null) return null;
                long entryId = registerEntry(ref.getSource().getId());
                reader.seek(ref.getStart());
                rec = reader.nextChunk(ReadMode.NOTHING);
                if(rec==null) return null;
                rec.setEntryId(entryId);
            } else {
                // Without a table of contents, chunks are skipped one by one until an entry start
                // appears; if the archive ends first, null is returned.
                while(!rec.isEntryStart()) {
                    reader.skipChunk(rec, false);
                    rec = reader.nextChunk(ReadMode.NOTHING);
                    if(rec==null) return null;
                }
                rec.setEntryId(registerEntry(rec.getHandle().getId()));
            }
        }
        currentEntry = new RecordEntryHandle(reader, rec);
        advance();
        return currentEntry;
    }

    private long registerEntry(long sourceId) {
        // Ids run 1, 2, 3 across all reads and seeks, including entries located through the table
        // of contents.
        long entryId = ++entryCounter;  // entries start from 1
        ArchiveRecord rec = new ArchiveRecord(entryId, new ArchiveSource(sourceId, null, null, 0),-1);
        // The reader receives a record pairing the new id with the source id before it reads any
        // chunk of the entry.
        reader.notifyChunk(rec);
        return entryId;
    }

    @Override
    public EntryHandle getEntry(long position) {
        init();
        // Asking for the position already reached reuses the sequential path instead of a table
        // lookup.
        if(position==getPosition()) {
            return readNextEntry(false);
        }
        ChunkIndex index = reader.readToc();
        if(index==null) {
            return super.getEntry(position);
        }
        ChunkRef ref = index.findChunk(position);
        if(ref==null) return null;
        long entryId = registerEntry(ref.getSource().getId());
        reader.seek(ref.getStart());
        ArchiveRecord rec = reader.nextChunk(ReadMode.NOTHING);
        if(rec==null) return null;
        rec.setEntryId(entryId);
        currentEntry = new RecordEntryHandle(reader, rec);
        // The position is left just past the entry, so getEntry(5) leaves position 6.
        setPosition(position+1);
        return currentEntry;
    }

    public ChunkIndex getChunkIndex() {
        return reader.readToc();
    }

    private void init() {
        if(!initialized) {
            // The queue is sized at twice the processor count, with the count capped at 8; 4 cores
            // give 8 and 12 cores give 16.
            int cores = Runtime.getRuntime().availableProcessors();
            if(cores>8) cores=8;
            queue = new OrderedWriteQueue(cores*2);
            queue.attach(new ArcInputListener(this));
            prefetcher = new Prefetcher(true);
            prefetcher.setDownstream(queue);
            reader.setListener(prefetcher);
            // The header is read only after the listener chain is attached, so records emitted
            // from this point on travel down the chain.
            reader.readHeader();
            initialized = true;
        }
    }

    public void writeEntry(ArchiveArcOutput target) throws IOException {
        // Does nothing when no entry has been read yet.
        if(currentEntry==null) return;

        long targetId = target.nextId();
        this.addEntry(targetId, target.getWriter());
        // After the current entry is attached under targetId, the target's queue starts a new
        // sequence at the following id.
        target.startSequence(targetId+1);
    }
    public void addEntry(long targetId, ChunkListener downstream) {
        if(currentEntry==null) return;
        currentEntry.attachListener(targetId, downstream);
    }

    public void verify(boolean state) {
        reader.verifyArchive(state);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        try {
            // An input that was never closed is closed here with a warning, and any error from
            // close is swallowed.
            if(!closed) {
                System.err.println("WARNING: ArchiveArcInput was not closed: " + this);
                close();
            }
        } catch (Throwable e) {}
    }
    @Override
    public void close() throws IOException {
        // A second call returns at once, so close may be called repeatedly.
        if(closed) return;
        // The current entry closes before the reader, and the queue stops before the prefetcher
        // finishes.
        if(currentEntry!=null) currentEntry.close();
        reader.close();
        if(queue!=null) queue.stop();
        if(prefetcher!=null) prefetcher.finish();
        closed = true;
    }
}
