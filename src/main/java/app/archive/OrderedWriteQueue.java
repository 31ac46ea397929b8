/*
 * Reorders records from concurrent producers so a downstream ChunkListener receives each entry's
 * records in sequence, by stream id and then offset. A cursor names the next expected position: a
 * matching record is passed on at once, along with any parked successors. A record ahead of the
 * cursor waits until it is within window offsets of it and is then parked in a sorted map. A
 * record with offset -1, or one arriving with no cursor, starts a new sequence, clearing parked
 * records and bumping a generation that releases waiting submitters. A failure reported by the
 * downstream is rethrown to submitters.
 */
package app.archive;

import java.util.Map;
import java.util.TreeMap;

public class OrderedWriteQueue
        implements ChunkListener, SinkListener {
    // Attributes
    private SequencePosition cursor;
    /**
     * Entry id of the current sequence; records of any other entry are dropped as though
     * delivered.
     */
    private long entryId;
    /**
     * Bumped whenever a new sequence starts, so submitters still waiting for the old one return.
     */
    private long generation;
    private Map pending;
    private int window;
    private int waiters;
    private boolean closed;
    private Throwable failure;
    private ChunkListener downstream;

    public OrderedWriteQueue(int window) {
        // Starts out expecting stream 1 at offset 0.
        cursor = new SequencePosition(1, 0);
        pending = new TreeMap(); /* SequencePosition/ArchiveRecord */
        this.window = window;
        waiters = 0;
        closed = false;
    }

    public void attach(ChunkListener downstream) {
        this.downstream = downstream;
        this.downstream.addListener(this);
    }

    private boolean isInWindow(ArchiveRecord record) {
        // With no cursor the next delivery starts a new sequence, so any record may try.
        if (cursor == null)
            return true;
        // A record waits while it belongs to another stream or is window or more offsets ahead.
        // With cursor offset 5 and window 10, offset 14 may be parked but 15 waits.
        if (cursor.getStreamId() != record.getHandle().getId())
            return false;
        if (record.getOffset() >= (cursor.getOffset() + window))
            return false;
        return true;
    }

    public synchronized void stop() {
        closed = true;
        notifyAll();
    }

    public void seek(long stream, long offset) {
    }

    @Override
    public synchronized void entryComplete(ArchiveRecord record) {
        if (cursor != null) {
            // When the downstream finishes the record at the cursor, the cursor is cleared so the
            // next delivery starts a new sequence.
            if (cursor.matches(record)) {
                pending.remove(cursor);
                cursor = null;
                notifyAll();
            }
        }
    }

    @Override
    public synchronized void submit(ArchiveRecord record, Readiness readiness) {
        if (closed) return;
        if ((readiness != null) && readiness.isReady()) return;
        if (failure != null) throw sneakyThrow(failure);

        // Try immediate delivery, otherwise queue and wait
        if (deliver(record, readiness)) return;
        boolean queue = true;
        long currentGeneration = generation;
        while (!isInWindow(record)) {
            ++waiters;
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted submitter gives up and learns why, as on a failure.
                throw sneakyThrow(e);
            } finally {
                --waiters;
            }
            // After each wakeup, closing or a new generation makes this record obsolete and it is
            // dropped; a failure is rethrown.
            if (closed)
                return;
            if (failure != null)
                throw sneakyThrow(failure);
            if (currentGeneration != generation)
                return;
        }
        // Try me again
        queue = !deliver(record, readiness);
        if (queue) {
            SequencePosition position =
                    new SequencePosition(
                            record.getHandle().getId(), record.getOffset());
            // Parked under its position, so a later delivery that reaches it forwards it.
            pending.put(position, record);
        }
    }

    private boolean deliver(ArchiveRecord record, Readiness readiness) {
        // A new sequence begins at offset 0 of the record's stream; a record with offset -1 only
        // starts it and is not forwarded.
        if ((cursor == null) || (record.getOffset() == -1)) {
            cursor = new SequencePosition(record.getHandle().getId(), 0);
            entryId = record.getEntryId();
            ++generation;
            if (pending.size() > 0) pending.clear();
            if (waiters > 0) notifyAll();
            if (record.getOffset() == -1) return true;
        }
        if (record.getEntryId() != entryId) return true;
        if (cursor.matches(record)) {
            downstream.submit(record, readiness);
            SequencePosition position;
            // A marker or end record finishes its stream, so the next position is offset 0 of the
            // following stream id. After stream 4 offset 7 comes 4/8; after a marker on 4 comes
            // 5/0.
            boolean terminal = (record.isMarker() || record.isEnd());
            if (terminal)
                position = new SequencePosition(
                        record.getHandle().getId() + 1, 0);
            else
                position = new SequencePosition(
                        record.getHandle().getId(), record.getOffset() + 1);
            record = (ArchiveRecord) pending.get(position);
            // Parked records are forwarded for as long as they continue the sequence without a
            // gap.
            while (record != null) {
                pending.remove(position);
                downstream.submit(record, readiness);
                if (record.isMarker() || record.isEnd())
                    position = new SequencePosition(
                            position.getStreamId() + 1, 0);
                else
                    position = new SequencePosition(
                            position.getStreamId(), position.getOffset() + 1);
                record = (ArchiveRecord) pending.get(position);
            }
            cursor = position;
            if (waiters > 0) notifyAll();
            return true;
        }
        return false;
    }

    @Override
    public void addListener(SinkListener listener) {
        // NO OP
    }

    @Override
    public synchronized void onFailure(
            ChunkListener listener, Throwable error) {
        failure = error;
        notifyAll();
    }

    public synchronized void reset() {
        if (cursor != null) {
            // A record parked at the cursor is forced out before all others are dropped.
            ArchiveRecord offending = (ArchiveRecord) pending.get(cursor);
            if (offending != null)
                deliver(offending, null);
        }
        pending.clear();
    }

    public synchronized void discard() {
        reset();
        // With no cursor, the next submitted record starts a new sequence.
        cursor = null;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
