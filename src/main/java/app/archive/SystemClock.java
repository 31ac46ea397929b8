package app.archive;

/**
 * A clock that uses the system clock to return time in real time.
 */
public class SystemClock implements Clock
{
  @Override
  public long currentTimeMillis()
  {
    // Wall-clock time, which can jump if the system clock is adjusted.
    return System.currentTimeMillis();
  }
}
