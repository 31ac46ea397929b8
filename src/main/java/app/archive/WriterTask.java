/*
 * Runnable that drains an ArchiveWriter's queue on the thread that start creates, returning once
 * the writer finishes or fails.
 */
package app.archive;

public class WriterTask
        implements Runnable {
    // Attributes
    private ArchiveWriter writer;

    public WriterTask(ArchiveWriter writer)
    {
        this.writer = writer;
    }

    @Override
    public void run()
    {
        writer.drainQueue();
    }
}
