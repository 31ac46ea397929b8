/*
 * Unchecked exception that always carries the message "Operation aborted".
 */
package arc.exception;

public class AbortedException extends RuntimeException
{
  public AbortedException()
  {
    super("Operation aborted");
  }
}
