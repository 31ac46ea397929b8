package app.archive;

import arc.archive.ca.impl.io.ArchiveReader;

public class ReadTask implements Runnable {
    private ArchiveReader reader;
    private ArchiveRecord first;
    private Readiness readiness;
    private ReadCallback callback;

    public ReadTask(ArchiveReader reader, ArchiveRecord first, Readiness readiness, ReadCallback callback) {
        this.reader = reader;
        this.first = first;
        this.readiness = readiness;
        this.callback = callback;
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            ArchiveReader.performRead(reader, first, readiness);
        } catch (Throwable t) {
            error = t;
        }
        callback.readFinished(first, error);
    }
}
