/*
 * Compresses records when writing, or expands them when reading, on worker threads while passing
 * them downstream in submission order. Each record becomes a slot in one queue; slots needing work
 * also join a work queue for the workers, and a single forwarder sends the head slot downstream
 * once it is done. Pending slots are capped at twice the thread count, so submit blocks when full.
 * The first failure clears both queues, notifies listeners and is rethrown to later callers.
 * Downstream, compressor and thread count are set before the first submit, and finish drains and
 * stops the threads.
 */
package app.archive;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Prefetcher implements ChunkListener {
    private boolean reading;
    private ChunkListener downstream;
    private FixedCompression compressor;
    private int threads;
    private LinkedList slots;   // submitted and not yet forwarded, in submission order
    private LinkedList work;    // slots waiting for a worker
    private List listeners;
    private boolean started;
    private boolean stopped;
    /**
     * The first Throwable from a worker or the forwarder; once set, add and awaitForwarded throw
     * it, and the waits in finish, add and awaitForwarded end.
     */
    private Throwable failure;

    /**
     * Tracks one record: done once processed or when it needs no processing, forwarded once handed
     * downstream and removed from slots.
     */
    private static class Slot {
        ArchiveRecord record;
        Readiness readiness;
        boolean complete;
        boolean done;
        boolean forwarded;
    }

    public Prefetcher(boolean reading) {
        this.reading = reading;
        // Defaults to one worker per processor, at most 8.
        threads = Math.min(Runtime.getRuntime().availableProcessors(), 8);
        slots = new LinkedList();
        work = new LinkedList();
    }

    public void setDownstream(ChunkListener downstream) {
        this.downstream = downstream;
    }

    public void setCompressor(FixedCompression compressor) {
        this.compressor = compressor;
    }

    /**
     * The worker count is read once when the threads start; a later change alters only the queue
     * limit in add.
     */
    public void setThreads(int threads) {
        this.threads = threads;
    }

    @Override
    public void submit(ArchiveRecord record, Readiness readiness) {
        // A position of -1 marks a reset record, which is never processed; submit returns only
        // after the downstream has handled it.
        boolean reset = record.getOffset() == -1;
        // Only data chunks are processed; markers, reset records and records without data enter
        // the queue already done.
        Slot slot = add(record, readiness, false, !reset && !record.isMarker() && record.isChunkStart());
        if (reset) awaitForwarded(slot);
    }

    @Override
    public void entryComplete(ArchiveRecord record) {
        // Completions travel through the same queue, so downstream sees each one after every
        // record submitted before it.
        add(record, null, true, false);
    }

    @Override
    public void addListener(SinkListener listener) {
        listeners = ListUtil.append(listeners, listener);
    }

    public synchronized boolean isFailed() {
        return failure != null;
    }

    /**
     * Waits until every slot is forwarded or a failure occurs, then stops all threads; a failure
     * is not rethrown here but shows through isFailed.
     */
    public synchronized void finish() {
        while (failure == null && !slots.isEmpty()) pause();
        stopped = true;
        notifyAll();
    }

    private synchronized Slot add(ArchiveRecord record, Readiness readiness, boolean complete, boolean process) {
        // Threads start lazily on the first record; the loop below then blocks while 2 * threads
        // slots are pending, e.g. 16 with 8 workers, bounding the chunks held in memory.
        if (!started) start();
        while (failure == null && slots.size() >= 2 * threads) pause();
        // After a failure every later submit rethrows the original Throwable.
        if (failure != null) throw sneakyThrow(failure);
        Slot slot = new Slot();
        slot.record = record;
        slot.readiness = readiness;
        slot.complete = complete;
        // Records needing no work are done at once, so the forwarder passes them as soon as they
        // reach the head.
        slot.done = !process;
        slots.add(slot);
        if (process) work.add(slot);
        // Wakes both the workers waiting for work and the forwarder waiting on the head slot.
        notifyAll();
        return slot;
    }

    private synchronized void awaitForwarded(Slot slot) {
        while (failure == null && !slot.forwarded) pause();
        if (failure != null) throw sneakyThrow(failure);
    }

    private void start() {
        started = true;
        // All threads wait and notify on this object's monitor.
        for (int i = 0; i < threads; i++) new Thread(this::runWorker, "Prefetcher").start();
        new Thread(this::runForwarder, "Prefetcher Output").start();
    }

    private void runWorker() {
        // Workers may finish slots out of order; the forwarder restores order by taking only the
        // head slot.
        for (Slot slot = nextWork(); slot != null; slot = nextWork()) {
            try {
                if (reading) inflate(slot.record);
                else deflate(slot.record);
            } catch (Throwable t) {
                // A failed slot is still marked done, but the queues were already cleared, so it
                // is never forwarded.
                fail(t, slot);
            }
            done(slot);
        }
    }

    private void runForwarder() {
        // One forwarder thread means the downstream is called from a single thread, in submission
        // order.
        for (Slot slot = nextDone(); slot != null; slot = nextDone()) {
            try {
                if (slot.complete) downstream.entryComplete(slot.record);
                else downstream.submit(slot.record, slot.readiness);
            } catch (Throwable t) {
                fail(t, slot);
            }
            // Removing the slot frees room in the queue and wakes a blocked add, finish or
            // awaitForwarded.
            forwarded(slot);
        }
    }

    /**
     * Returns null once stopped, which ends the worker loop and leaves any remaining work
     * unprocessed.
     */
    private synchronized Slot nextWork() {
        while (!stopped && work.isEmpty()) pause();
        return stopped ? null : (Slot) work.removeFirst();
    }

    private synchronized Slot nextDone() {
        while (!stopped && (slots.isEmpty() || !((Slot) slots.getFirst()).done)) pause();
        // The head stays in slots until forwarded removes it, so it still counts toward the limit
        // while being sent.
        return stopped ? null : (Slot) slots.getFirst();
    }

    private synchronized void done(Slot slot) {
        slot.done = true;
        notifyAll();
    }

    private synchronized void forwarded(Slot slot) {
        slot.forwarded = true;
        slots.remove(slot);
        notifyAll();
    }

    private void fail(Throwable t, Slot slot) {
        synchronized (this) {
            // Only the first failure is kept and reported; later ones return here.
            if (failure != null) return;
            failure = t;
            // Pending records are dropped so none is forwarded after the failure.
            slots.clear();
            work.clear();
            notifyAll();
        }
        if (listeners != null)
            for (Iterator i = listeners.iterator(); i.hasNext(); ) ((SinkListener) i.next()).onFailure(this, t);
        // A reader waiting on the failed record's entry would otherwise wait for data that never comes.
        if (slot.readiness instanceof ReadCallback) ((ReadCallback) slot.readiness).readFinished(slot.record, t);
    }

    /**
     * Compresses into a buffer the size of the input; the compressed form replaces the data, with
     * method 1, only if it is strictly smaller, otherwise the record is left unchanged. E.g. 4096
     * bytes deflating to 1200 become a 1200-byte method-1 chunk.
     */
    private void deflate(ArchiveRecord record) {
        int len = record.getDataLength();
        Deflater deflater = compressor.newDeflater();
        try {
            deflater.setInput((byte[]) record.getChunks().get(0), 0, len);
            deflater.finish();
            byte[] out = new byte[len];
            int n = 0;
            while (!deflater.finished() && n < len) n += deflater.deflate(out, n, len - n);
            // The loop stops once the output buffer is full, so input that does not shrink never
            // finishes and is kept as it was.
            if (deflater.finished() && n < len) {
                record.setData(record.getOffset(), out, n);
                record.setHeader(1, n);
            }
        } finally {
            deflater.end();
        }
    }

    /**
     * Method 0 chunks are already plain; method 1 is expanded into a buffer of the record's size,
     * which must be filled exactly.
     */
    private void inflate(ArchiveRecord record) throws Exception {
        if (record.getMethod() == 0) return;
        if (record.getMethod() != 1) throw new IOException("Unknown compression method: " + record.getMethod());
        Inflater inflater = new Inflater();
        try {
            inflater.setInput((byte[]) record.getChunks().get(0), 0, record.getDataLength());
            byte[] out = new byte[record.getSize()];
            int n = 0;
            while (n < out.length) {
                int k = inflater.inflate(out, n, out.length - n);
                // A zero-byte step while finished, out of input or needing a dictionary means the
                // size cannot be reached, so this throws rather than looping forever.
                if (k == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("Compressed chunk holds fewer than " + out.length + " bytes");
                n += k;
            }
            // Afterwards the record holds plain bytes with method 0 and a stored length equal to
            // its size.
            record.setData(record.getOffset(), out, n);
            record.setHeader(0, n);
        } finally {
            inflater.end();
        }
    }

    private void pause() {
        // Interrupts are ignored; every caller waits in a loop and rechecks its condition.
        try { wait(); } catch (InterruptedException ignore) {}
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
