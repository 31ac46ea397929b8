package app.archive;

/**
 * ExecutionHook can be assigned to receive notification of all tasks
 * executed by PooledThread instances. This allows developers to perform
 * an operation before the {@link Runnable#run()} method enters and after
 * it exits.
 *
 */
public interface ExecutionHook {
	
	/**
	 * This method is called immediately before executing the
	 * {@link Runnable#run()} method of the parameter.
	 * @param runnable The runnable that is about to be executed.
	 * @return Any object; it is passed to the <code>afterRun()</code> method,
	 *         which is useful when measuring the elapsed time for the task.
	 */
	public Object beforeRun(Runnable runnable);

	/**
	 * This method is called after the <code>Runnable.run()</code> method of
	 * the task completes normally.
	 * 
	 * @param runnable The runnable that was executed.
	 * @param contextData The object returned from the corresponding call to
	 *            <code>beforeRun()</code>.
	 */
	public void afterRun(Runnable runnable, Object contextData);
}
