package app.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Provides a common mechanism for managing reusable threads. Idle threads
 * expire after {@link #getKeepAliveMillis()} milliseconds without work.
 * 
 * @see PooledThread
 * @see PoolWorker
 *
 */
public class ThreadPool {

	/**
	 * This is the list of threads that are available to be assigned.
	 */
	private static ConcurrentLinkedDeque idleThreads = new ConcurrentLinkedDeque();

	/**
	 * This is the list of threads that are currently running tasks.
	 */
	private static List activeThreads = new ArrayList();
	
	/**
	 * This is the number of active and waiting threads.
	 */
	private static int threadCount = 0;

	/**
	 * This is the flag used to indicate whether the pool is shutting down.
	 */
	private static boolean shutdown = false;
	
	/**
	 * This is the amount of time, in milliseconds, a thread will wait
	 * for a command while idle before it is shut down.
	 */
 	private static long keepAliveMillis = 60000;	// Millis
	
	/**
	 * Returns the maximum amount of time a thread will remain idle
	 * @return maximum amount of time a thread will remain idle.
	 */
	public static synchronized long getKeepAliveMillis() {
		// Synchronized so the value is read under the pool lock.
		return keepAliveMillis;
	}
	
	/**
	 * Removes the given thread from the pool; this method is only called when
	 * an idle thread has expired or a task has thrown and ended its thread.
	 * @param thread The thread to exclude from the lists of active and idle threads.
	 */
	protected static synchronized void unregister(PooledThread thread) {
		// Remove the extra thread from the pool
		activeThreads.remove(thread);
		idleThreads.remove(thread);
		
		// Decrease the number of threads
		threadCount--;
	}
	
	/**
	 * Inserts the thread into the pool.
	 * 
	 * @param thread The thread that completed it's task.
	 */
	protected static synchronized void release(PooledThread thread) {
		// If we're shutting down, don't do anymore work
		if (shutdown) return;
		// Idle threads are renamed, so a thread's name no longer shows the last task.
		thread.setName("Pooled");
		
		// Place the thread into the idle pool
		idleThreads.push(thread);
	}
}
