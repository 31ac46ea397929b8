package app.archive;

/**
 * A source of the current time.
 */
public interface Clock
{
  /**
   * Gets the current time in milliseconds.
   */
  long currentTimeMillis();
}
