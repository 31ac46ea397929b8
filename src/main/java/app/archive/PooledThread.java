package app.archive;

import java.util.LinkedList;
import java.util.List;

/**
 * PooledThread instances run a {@link PoolWorker} that executes tasks
 * handed to the thread pool.
 *
 */
public class PooledThread extends Thread {
	
	/**
	 * This is the list of threads that are available to be assigned to
	 * <code>PoolWorker</code> tasks.
	 */
	private static List pool = new LinkedList();

	/**
	 * Optional hook notified before and after each task is run.
	 */
	static ExecutionHook hook;

	/**
	 * Runs the worker assigned to this thread.
	 */
	@Override
	public final void run() {
		// Throws NullPointerException when no worker has been assigned.
		worker.run();
	}
	
	/**
	 * The command that should be executed when {@link #run()} is called. 
	 */
	private PoolWorker worker;
	
	/**
	 * Internal state field used to keep track of whether this thread is
	 * actually performing any work.
	 */
	private volatile boolean running;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return ThreadInfo.describe(this);
	}

	/**
	 * Changes the current running state of the thread. This is called by the
	 * worker when tasks are started and completed.
	 * 
	 * @param state The new state of this class (<code>true</code> indicates
	 *            that we're starting a new task; <code>false</code> indicates
	 *            that we're done).
	 */
	final void setRunning(final boolean state) {
		// The field is volatile, so other threads see the change without locking.
		running = state;
	}
}
