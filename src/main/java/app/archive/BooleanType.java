/*
 * Describes boolean-valued settings: matches checks text against two fixed word lists, parse and
 * parseBoolean turn text into a Boolean, and format and formatBoolean turn it back into "true" or
 * "false". The static helpers work without an instance, and INSTANCE is a shared ready-made one.
 */
package app.archive;

/**
 * Represents a boolean value.
 */
public class BooleanType extends ValueType
{
  @Override
  public Class valueClass()
  {
    return Boolean.class;
  }

  public static final String[] TRUE_VALUES = new String[] { "yes", "true", "1" };
  public static final String[] FALSE_VALUES = new String[] { "no", "0", "false"}; 

  @Override
  public boolean matches(String value)
  {
    // Comparison ignores case, so "YES", "False" and "0" all match, while other text such as "on"
    // does not.
    for(int i = 0; i < trueValues.length; ++i)
    {
      if(trueValues[i].equalsIgnoreCase(value)) return true;
    }
    for(int i = 0; i < falseValues.length; ++i)
    {
      if(falseValues[i].equalsIgnoreCase(value)) return true;
    }
    return false;
  }
  
  @Override
  public String typeName()
  {
    return defaultTypeName();
  }
  
  public static String defaultTypeName()
  {
    return "boolean";
  }

  @Override
  public String describe()
  {
    // With the default lists this yields "Boolean value where true is one of [yes,true,1] and
    // false is one of [no,0,false]".
    String result = "Boolean value where true is one of [";
    for(int i = 0; i < trueValues.length; ++i)
    {
      if(i > 0) result += ",";
      result += trueValues[i];
    }
    result += "] and false is one of [";
    for(int i = 0; i < falseValues.length; ++i)
    {
      if(i > 0) result += ",";
      result += falseValues[i];
    }
    result += "]";
    return result;
  }
  
  @Override
  public Object parse(Object object)
  {
    if(object instanceof Boolean) return object;
    return new Boolean(parseBoolean(object.toString()));
  }
  
  public static boolean parseBoolean(String value)
  {
    return parseBoolean(value, false);
  }
  
  public static boolean parseBoolean(String value, boolean defaultBool)
  {
    if(value == null) return defaultBool;
    // Only "1", "yes" in any case and "true" in any case (through Boolean.valueOf) give true;
    // anything else, including "no", "0" and "maybe", gives false.
    if(value.equals("1") || value.equalsIgnoreCase("yes")) return true;
    return Boolean.valueOf(value).booleanValue();
  }
  
  public static String formatBoolean(boolean val)
  {
    if(val) return "true";
    return "false";
  }
  
  @Override
  public String format(Object object)
  {
    if(object instanceof String) return (String)object;
    return formatBoolean(((Boolean)object).booleanValue());
  }  
  
  private String[] trueValues = TRUE_VALUES;
  private String[] falseValues = FALSE_VALUES;
  public static final BooleanType INSTANCE = new BooleanType();  
}
