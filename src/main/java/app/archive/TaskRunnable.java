package app.archive;

import arc.utils.Task;

/**
 * Runnable that starts the task scheduler.
 *
 */
public final class TaskRunnable implements Runnable {

	@Override
	public void run() {
		
		// Every run starts the scheduler again; whether repeated starts are harmless depends on
		// Task.
		Task.startScheduler();
			
	}
	
}
