/*
 * Runs tasks for an archive reader on one thread, one at a time. It takes the pending task, runs
 * it, reports itself idle to the reader, then waits for the next task handed over through
 * setPending. It ends when shut down or when a task throws, and tells the reader it finished in
 * either case.
 */
package app.archive;

import arc.archive.ca.impl.io.ArchiveReader;

public class ReaderWorker
        implements Runnable {
    // Attributes
    private ArchiveReader reader;
    private Runnable pending;
    private boolean stopped;

    public ReaderWorker(ArchiveReader reader, Runnable task)
    {
        this.reader = reader;
        pending = task;
        stopped = false;
    }

    public synchronized void shutdown()
    {
        stopped = true;
        notifyAll();
    }

    public synchronized void setPending(Runnable task)
    {
        pending = task;
        notifyAll();
    }

    private synchronized Runnable nextTask()
    {
        while (!stopped)
        {
            if (pending != null)
            {
                try
                {
                    // The finally clears the slot after the task is taken, so each handed-over
                    // task runs once.
                    return pending;
                }
                finally
                {
                    pending = null;
                }
            }
            try {
                wait();
            } catch (Throwable ignore) {
            }
        }

        return null;
    }

    @Override
    public void run()
    {
        Runnable task = nextTask();
        while (task != null)
        {
            try
            {
                task.run();
                reader.addIdleThread(this);

                task = nextTask();
            }
            catch (Throwable t)
            {
                Log.error("Archive Reader", t);
                break;
            }
        }
        reader.threadFinished(this);
    }
}
