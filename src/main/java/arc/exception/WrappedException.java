/*
 * Unchecked exception with only the default no-argument constructor.
 */
package arc.exception;

public class WrappedException extends RuntimeException
{
}
