package app.archive;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;

/**
 * Timer functions similar to System.currentTimeMillis().
 */
public class Time
{
  /**
   * Gets the current date and time.
   */
  public static Date currentDate()
  {
    return new Date(currentMillis());
  }
  /**
   * Gets the current time as milliseconds.
   */
  public static long currentMillis()
  {
    // All wall-clock reads go through the Clock so one source serves every caller.
    return clock.currentTimeMillis();
  }
  /**
   * Gets the nano time (i.e. system.nanotime()/1000000) and is for use in 
   * measuring elapsed periods as this value is not system dependent like the 
   * current time.
   */
  public static long nanoMillis()
  {
    // Converts nanoseconds to milliseconds, for example 2,500,000,000 ns becomes 2500 ms; only
    // meaningful for differences.
    return System.nanoTime() / 1000 / 1000;
  }
  /**
   * Gets the number of milliseconds the VM has been up.
   */
  public static long uptimeMillis()
  {
    return upMXBean.getUptime();
  }
  /**
   * Get milliseconds elapsed. Assumes nano millis function is monotonically
   * increasing.
   * 
   * @param previousNanoMillis The previous nano tick
   */
  public static long elapsedSince(long previousNanoMillis)
  {
    long now = nanoMillis();
    // The result is meaningful only when the argument came from nanoMillis, not currentMillis.
    return now - previousNanoMillis;
  }

  private static RuntimeMXBean upMXBean = ManagementFactory.getRuntimeMXBean();
  
  private static Clock clock = new SystemClock();
}
