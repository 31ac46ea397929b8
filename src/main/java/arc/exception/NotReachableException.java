/*
 * Checked throwable, extending Throwable directly, with no message of its own.
 */
package arc.exception;

public class NotReachableException extends Throwable
{
}
