/*
 * Base for sequential archive readers: subclasses supply readNextEntry and rewind, and this class
 * builds counting, filtered search, visiting and lookup by position on top of them. It keeps a
 * zero-based position that subclasses raise through advance and reset through setPosition. It also
 * keeps the entry getEntry last returned. Lookup only moves forward, so reaching an earlier
 * position needs a successful rewind.
 */
package app.archive;

import java.io.IOException;

public abstract class AbstractArchiveReader {
    private EntryHandle currentEntry;
    private long position;

    public AbstractArchiveReader() {
        currentEntry = null;
        position = 0;
    }

    /**
     * Subclasses call this once for each entry read; getEntry depends on it to keep position one
     * past the last entry read.
     */
    protected void advance() {
        position++;
        // The entry getEntry kept is no longer the last one read.
        currentEntry = null;
    }

    protected void setPosition(long position) {
        this.position = position;
    }

    public boolean isRandomAccess() {
        return false;
    }

    public EntryHandle next() throws IOException {
        return readNextEntry(false);
    }

    public abstract boolean rewind() throws IOException;

    public long getPosition() {
        return position;
    }

    /**
     * Returns -1 without reading when rewind is false or rewinding fails. Counting consumes every
     * entry and leaves the reader at the end.
     */
    public long countEntries(boolean rewind) throws IOException {
        if (!rewind) {
            return -1;
        }
        if (!rewind()) {
            return -1;
        }

        int count = 0;
        EntryHandle entry = readNextEntry(false);
        while (entry != null) {
            count++;
            entry = readNextEntry(false);
        }

        return count;
    }

    public void forEachEntry(EntryVisitor visitor) {
        forEachEntry(visitor, 0, Long.MAX_VALUE);
    }



    public void forEachEntry(EntryVisitor visitor, long startPosition, long maxCount) {
        long endPosition;

        // Long.MAX_VALUE means no limit and is kept as the end, so startPosition + maxCount cannot
        // overflow; otherwise start 2 and maxCount 3 visit positions 2, 3 and 4.
        if (maxCount == Long.MAX_VALUE) {
            endPosition = Long.MAX_VALUE;
        } else {
            endPosition = startPosition + maxCount;
        }

        for (long pos = startPosition; pos < endPosition; pos++) {
            EntryHandle entry = getEntry(pos);
            if (entry == null) {
                return;
            }

            if (!visitor.visit(new EntryInfo(pos, entry.getName(), entry.getComment(), entry.getSize()))) {
                return;
            }
        }
    }

    public abstract EntryHandle readNextEntry(boolean rewind) throws IOException;

    public EntryHandle findEntry(EntryFilter filter) throws IOException {
        return findEntry(filter, false);
    }

    /**
     * Non-matching entries are consumed, and the reader stays just past a match, so the next call
     * continues from there.
     */
    public EntryHandle findEntry(EntryFilter filter, boolean rewind) throws IOException {
        EntryHandle entry = readNextEntry(rewind);
        while (entry != null) {
            if (filter.matches(entry)) {
                return entry;
            }
            entry = readNextEntry(rewind);
        }

        return null;
    }

    public EntryHandle getEntry(long entry) {
        try {
            // A repeat request for the entry just read is answered from the cache.
            if (position > 0 && entry == position - 1 && currentEntry != null) {
                return currentEntry;
            }

            if (entry < getPosition()) {
                if (!rewind()) {
                    throw new Exception(
                            "Archive is not random access - cannot retrieve entry before current position.");
                }
            }

            long pos = getPosition();
            if (pos < 0) {
                pos = 0;
            }

            // Example: at position 3, asking for 5 skips entries 3 and 4 and reads 5, leaving
            // position at 6; at position 6, asking for 2 first rewinds to 0.
            long entriesToSkip = (entry - pos);

            EntryHandle skipEntry = null;

            for (long l = 0; l < entriesToSkip; l++) {
                skipEntry = next();
                if (skipEntry == null) {
                    return null;
                }
            }

            currentEntry = next();
            return currentEntry;
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void close() throws IOException {
        // no op
    }

    /**
     * Throws the throwable unchanged; the unchecked generic cast lets checked exceptions leave
     * methods that do not declare them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
