package app.archive;

/**
 * <p><b>Stopwatch</b> provides a mechanism for calculating the elapsed
 * time between two points in the program. This is useful for profiling
 * applications and identifying methods that are executing more slowly
 * than anticipated.
 */
public class Stopwatch {

	/**
	 * The time when we called {@link #start()}.
	 */
	private long startTime = 0;
	
	/**
	 * Resets the elapsed time to zero.
	 */
	public void start() {
		// The stopwatch measures from this call; elapsed before any start measures from uptime 0.
		startTime = Time.uptimeMillis();
	}
	
	/**
	 * Returns the elapsed time as an instance of {@link DurationFormat}. The
	 * duration is measured between now and the most recent call to the 
	 * {@link #start()} method.
	 * 
	 * @return The elapsed time.
	 * @see DurationFormat
	 */
	public DurationFormat elapsed() {
		// Uptime is used rather than wall-clock time, so changes to the system clock do not affect
		// the result.
		long time = Time.uptimeMillis() - startTime;
		return DurationFormat.fromMillis(time);
	}
}
