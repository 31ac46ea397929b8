package app.archive;

/**
 * Provides a common mechanism for thread pool workers (recyclable threads). 
 *
 */
class PoolWorker implements Runnable {

	/**
	 * The task to be executed next.
	 */
	private Runnable task;
	
	/**
	 * The thread that owns this worker.
	 */
	private PooledThread owner;
	
	/**
	 * Set to <code>true</code> to indicate to the thread that it should remove itself from the pool; this field is 
	 * typically only set by the thread itself 
	 */
	private boolean expired;
	
	/**
	 * The entry point for a thread that was retrieved from the pool.
	 */
	@Override
	public void run() {
		boolean keepGoing = true;
		while (keepGoing) {
			// Wait for a task; null means the thread has expired
			Runnable r = pollTask(ThreadPool.getKeepAliveMillis());
			// A null task means the worker has expired, which ends the loop and unregisters the
			// thread.
			if (r ==null) break;
			
			Object data = null;
			if (PooledThread.hook != null) {
				data = PooledThread.hook.beforeRun(r);
			}
			
			// Execute the task
			try {
				runTask(r);
			} catch (Throwable t) {
				// A task that throws ends this thread, so it leaves the pool before the exception
				// does; afterRun and release are skipped.
				ThreadPool.unregister(owner);
				throw t;
			}

			if (PooledThread.hook != null) {
				PooledThread.hook.afterRun(r, data);
			}

			// Add the thread back into the pool
			ThreadPool.release(owner);
		}
		
		ThreadPool.unregister(owner);
	}
	
	/**
	 * Blocks a thread until a task has been assigned, the worker has expired, or
	 * the <code>timeout</code> has elapsed without a task arriving, in which
	 * case the worker expires and a null value is returned.
	 * 
	 * @param timeout The amount of time to wait for a job to come available.
	 * @return The runnable object to execute, or <code>null</code> if the
	 *         <code>timeout</code> time has been exceeded.
	 */
	private synchronized Runnable pollTask(long timeout) {
		// The timeout is measured from entry to this method, so spurious wakeups do not extend it.
		long started = Time.currentMillis();
		// if no task has been assigned to the thread, give it a chance to get something to do
		while (task == null) {
			// Interrupts are swallowed; a timeout of 0 would make wait block until notified.
			try {wait(timeout);} catch (Throwable t) {/*NOP*/}
			if (expired ) {
				return null;
			}
			
			// got something to execute
			if (task != null) break;
			//else check timer:
			if (Time.currentMillis() - started >= timeout) {
				// Expiry is recorded so later polls also return null.
				expired = true;
				return null;
			}
		}
		final Runnable r = task;
		// The task is cleared so the same task is not run twice.
		task = null;
		
		return r;
	}
	
	/**
	 * Executes a runnable and sets the state of the thread to <code>true</code>
	 * before doing so; at the completion of the <code>run()</code> method, the
	 * running flag will be set to <code>false</code>.
	 * 
	 * @param runnable the <code>run()</code> method of this object will be called.
	 */
	private void runTask(Runnable runnable) {
		// Set the flag to indicate we're going to use the thread for something
		owner.setRunning(true);
		
		try {
			// The finally block makes sure the running flag is cleared even when the task throws.
			runnable.run();
		} finally {
			// Clear the flag so we can be reassigned to the pool
			owner.setRunning(false);
		}
	}

}
