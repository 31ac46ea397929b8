/*
 * Checked throwable naming a parameter, the value found, and a description of valid values.
 */
package arc.parameter;

public class ExInvalidParameterValue extends Throwable
{
  public ExInvalidParameterValue(String name, String givenValue, String validValue)
  {
    super("The parameter '" + name + "' is invalid. Found '" + givenValue + "', expected: " + validValue);
  }
}
