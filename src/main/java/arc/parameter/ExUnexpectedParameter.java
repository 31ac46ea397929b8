/*
 * Checked throwable whose message names a parameter that was not expected.
 */
package arc.parameter;

public class ExUnexpectedParameter extends Throwable
{
  public ExUnexpectedParameter(String name)
  {
    super("Parameter not expected: " + name);
  }
}
