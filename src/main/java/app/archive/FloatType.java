/*
 * Implements the ValueType contract for single-precision float values, optionally limited to an
 * inclusive range. Text goes through parseFloat, which maps the words infinity and -infinity (in
 * any case, with surrounding spaces trimmed) to the infinities before falling back to
 * Float.parseFloat. formatDouble reverses that mapping, so infinite bounds and values round-trip
 * as those words. The two shared instances cover any float, and the range from zero to positive
 * infinity.
 */
package app.archive;

import java.text.DecimalFormat;

public class FloatType
  extends ValueType
{
  public static final FloatType UNBOUNDED = new FloatType();
  public static final FloatType NON_NEGATIVE = new FloatType(0.0F, Float.POSITIVE_INFINITY);

  private float lowerBound = Float.NEGATIVE_INFINITY;
  private float upperBound = Float.POSITIVE_INFINITY;

  public FloatType()
  {
    // nothing to do
  }

  public FloatType(float lowerBound, float upperBound)
  {
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
  }

  public static String defaultTypeName()
  {
    return "float";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  /**
  * Determines if the specified string is a floating point number
  * within the bounds of this type.
  */
  @Override
  public boolean matches(String s)
  {
    if (s == null)
      return false;
    try
    {
      float value = parseFloat(s);
      // Both bounds are inclusive: with NON_NEGATIVE, "0" and "infinity" match while "-0.5" does
      // not.
      return (!((value < this.lowerBound) || (value > this.upperBound)));
    }
    catch (Throwable ignore)
    {
      return false;
    }
  }

  @Override
  public Object parse(Object obj)
  {
    if (obj instanceof Float)
      return obj;
    // Non-Float input is parsed from its string form, so a Double such as 1.5 becomes 1.5F by way
    // of its text; parse errors come back unchecked from parseFloat.
    return parseFloat(obj.toString());
  }

  @Override
  public String format(Object obj)
  {
    if (obj instanceof String)
      return (String)obj;
    // Non-String input is cast to Float, widened to double and printed by the shared
    // DecimalFormat, which uses no exponent and drops trailing zeros, so 2.5F gives "2.5" and 2.0F
    // gives "2".
    return formatDouble(((Float)obj).doubleValue());
  }

  @Override
  public String describe()
  {
    return "Single-precision 32-bit IEEE 754 floating point number "+
    (("in the range ["+this.lowerBound+","+this.upperBound+"]"));
  }

  @Override
  public Class valueClass()
  {
    return Float.class;
  }

  /** Parses its string argument as a floating-point value.
  * Used to handle infinity / -infinity values.
  */
  public static float parseFloat(String s)
  {
    try
    {
      if (s == null)
      {
        throw new Exception("Null value cannot be converted to a floating point number.");
      }
      String text = s.trim();
      if (text.equalsIgnoreCase("-infinity"))
        return Float.NEGATIVE_INFINITY;
      if (text.equalsIgnoreCase("infinity"))
        return Float.POSITIVE_INFINITY;
      try
      {
        return Float.parseFloat(text);
      }
      catch (Throwable ignore)
      {
        // Any parse failure, including NumberFormatException, is replaced by a checked Exception
        // naming the trimmed text, which is then rethrown unchecked below.
        throw new Exception("Cannot convert \""+text+"\" to floating point number");
      }
    }
    catch(Throwable err)
    {
      throw sneakyThrow(err);
    }
  }

  public static String formatDouble(double d)
  {
    if (d == Double.NEGATIVE_INFINITY)
      return "-infinity";
    if (d == Double.POSITIVE_INFINITY)
      return "infinity";
    return decimalFormat.format(d);
  }

  //rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

  private static DecimalFormat decimalFormat = new DecimalFormat(
    "0.##################################################################");

}
