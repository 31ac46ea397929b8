/*
 * Models a type with exactly one permitted text value, given to the constructor; parse and format
 * pass values through unchanged.
 */
package app.archive;

/**
 * Represents a constant value.
 */
public class ConstantType extends ValueType
{
  public ConstantType(String value)
  {
    this.value = value;
  }
  
  @Override
  public String typeName()
  {
    return defaultTypeName();
  }
  
  public static String defaultTypeName()
  {
    return "constant";
  }

  @Override
  public String describe()
  {
    return "constant value: " + value;
  }
  
  @Override
  public boolean matches(String value)
  {
    if(value == null) return false;
    // Matching is exact and case-sensitive, so for constant "A" the text "a" fails.
    return value.equals(this.value);
  }
  
  @Override
  public Object parse(Object object)
  {
    return object;
  }
  
  @Override
  public String format(Object object)
  {
    return object.toString();
  }
   
  @Override
  public Class valueClass()
  {
    return null;
  }
  
  private String value;
}
