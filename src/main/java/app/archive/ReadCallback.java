package app.archive;

public interface ReadCallback {
    void readFinished(ArchiveRecord first, Throwable error);
}
