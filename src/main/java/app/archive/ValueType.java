package app.archive;

import arc.dtype.HierarchicalId.ExNotHierarchicalId;
import arc.dtype.XmlDocType.ExInvalid;

import java.text.ParseException;

/**
 * Abstract class for all value types. All types must be capable of
 * generating a readable description of the value type, converting a string
 * to an object and formatting an object as text.
 */
public abstract class ValueType
{
  public abstract String describe();

  public abstract boolean matches(String value);
    
  /**
   * Parse a value to an object.
   */
  public abstract Object parse(Object object) throws ExNotHierarchicalId, ExInvalid, ParseException;
  
  public Object parseWithContext(Object object, String context)
    throws ExNotHierarchicalId, ExInvalid, ParseException
  {
    // By default the context is ignored; subclasses may override to use it.
    return parse(object);
  }
  
  /**
   * True when the text parses as a value of this type.
   */
  protected boolean parses(String value)
  {
    try
    {
      return value != null && parse(value) != null;
    }
    catch (ExNotHierarchicalId | ExInvalid | ParseException e)
    {
      return false;
    }
  }

  /** Returns a text representation of an object */
  public abstract String format(Object object);

  /**
   * Each value type should return the class of the object used to represent it.
   */
  public abstract Class valueClass();
  
  /**
   * Returns the list of valid values for this type, or null if there is none.
   */
  public String[] suggestions(Object context)
  {
    // Null means no fixed list of values.
    return null;
  }
  
  /**
   * Return a name for this type.
   */
  public abstract String typeName();

  /**
   * Returns the values of an object as text, or null if the type has none.
   */
  public String[] getValues(Object object)
  {
    return null;
  }
  
  private static final ConversionRegistry converter = new ConversionRegistry();
}
