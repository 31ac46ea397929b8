/*
 * Validates, parses and formats int values in a given radix, limited to an inclusive range.
 * parseInteger and formatInt treat Integer.MIN_VALUE and Integer.MAX_VALUE as the words -infinity
 * and infinity, so the extreme ints stand for unbounded ends and survive a round-trip through
 * text. The shared instances cover all ints, zero and up, one and up, and up to -1.
 */
package app.archive;

public class IntegerType
  extends ValueType
{
  public static final IntegerType DEFAULT = new IntegerType();
  public static final IntegerType NON_NEGATIVE = new IntegerType(0, Integer.MAX_VALUE);
  public static final IntegerType POSITIVE = new IntegerType(1, Integer.MAX_VALUE);
  public static final IntegerType NEGATIVE = new IntegerType(Integer.MIN_VALUE, -1);

  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;
  private int radix = 10;

  public IntegerType()
  {
    // nothing to do
  }

  public IntegerType(int minValue, int maxValue)
  {
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.radix = 10;
  }

  public IntegerType(int minValue, int maxValue, int radix)
  {
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.radix = radix;
  }

  public static String defaultTypeName()
  {
    return "integer";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public boolean matches(String s)
  {
    if (s == null)
      return false;
    try
    {
      // Any parse failure, such as "12.5" or a digit outside the radix, makes the string fail to
      // match instead of throwing.
      int value = parseInteger(s, this.radix);
      return ((value >= this.minValue) && (value <= this.maxValue));
    }
    catch (Throwable ignore)
    {
      return false;
    }
  }

  @Override
  public Object parse(Object obj)
  {
    if (obj instanceof Integer)
      return obj;
    return new Integer(parseInteger(obj.toString(), this.radix));
  }

  @Override
  public String format(Object obj)
  {
    if (obj instanceof String)
      return (String)obj;
    // Any Number is accepted and truncated by intValue, so 3.9 formats as "3".
    return formatInt(((Number)obj).intValue(), this.radix);
  }

  @Override
  public String describe()
  {
    // For DEFAULT this reads "(base 10) in the range [-infinity,infinity]", because the extreme
    // bounds format as words.
    return "Integer number "+
    (("(base "+this.radix+") in the range ["+
      formatInt(this.minValue, this.radix)+","+formatInt(this.maxValue, this.radix)+"]"));
  }

  @Override
  public Class valueClass()
  {
    return Integer.class;
  }

  /** Parses its string argument as a integer value.
  * Used to handle infinity / -infinity values.
  */
  public static int parseInteger(String s, int radix)
  {
    try
    {
      if (s == null)
      {
        throw new Exception("Null value cannot be converted to an integer.");
      }
      String text = s.trim();
      if (text.equalsIgnoreCase("-infinity"))
        return Integer.MIN_VALUE;
      if (text.equalsIgnoreCase("infinity"))
        return Integer.MAX_VALUE;
      // Errors here, including NumberFormatException, are rethrown unchecked without being
      // declared.
      return Integer.parseInt(text, radix);
    }
    catch(Throwable err)
    {
      throw sneakyThrow(err);
    }
  }

  public static String formatInt(int value, int radix)
  {
    if (value == Integer.MIN_VALUE)
      return "-infinity";
    if (value == Integer.MAX_VALUE)
      return "infinity";
    String s = Integer.toString(value, radix);
    // Letters in non-decimal output are upper-cased, so 255 in radix 16 gives "FF".
    if (radix != 10)
      s = s.toUpperCase();
    return s;
  }

  //rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

}
