/*
 * Keeps a static registry of value types keyed by type name and uses it to turn arbitrary objects
 * into strings. Defaults are registered during class initialization, so any call that loads the
 * class sees them. stringify asks findType for a type matching the value's runtime class, then
 * uses that type's format.
 */
package arc.dtype;

import app.archive.BooleanType;
import app.archive.ColorType;
import app.archive.ConstantType;
import app.archive.DateFormatter;
import app.archive.DateType;
import app.archive.DurationType;
import app.archive.FloatType;
import app.archive.HierarchicalIdType;
import app.archive.IdentifierType;
import app.archive.IntegerType;
import app.archive.KeywordType;
import app.archive.ListType;
import app.archive.ResourceType;
import app.archive.SetType;
import app.archive.Tristate;
import app.archive.ValueType;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DataTypeFactory
{
  public static synchronized void register(final ValueType type)
  {
    // A second type with the same name replaces the first; the TreeMap keeps entries ordered by
    // name.
    registry.put(type.typeName(), type);
  }
  public static String stringify(final Object value)
  {
    if (value == null)
      return null;
    else if (value instanceof String)
      return (String)value;

    final ValueType type = findType(value);
    if (type == null)
      return value.toString();

    try
    {
      return type.format(value);
    }
    catch (Throwable ignore)
    {
    }
    // Reached only when format throws; the failure is swallowed and the value's own toString is
    // embedded in a marker.
    return "<convert-to-string-error: " + value.toString() + ">";
  }
  public static ValueType findType(final Object value)
  {
    if (value == null)
      return null;
    final Class cls = value.getClass();
    // An exact class match wins over a supertype match. Types whose valueClass is null, such as
    // the e-mail and XML types here, are never returned.
    for (final ValueType type : (Collection<ValueType>)registry.values())
      if (type.valueClass() != null && type.valueClass().equals(cls))
        return type;
    // Among supertype matches, the first in type-name order is chosen.
    for (final ValueType type : (Collection<ValueType>)registry.values())
      if (type.valueClass() != null && type.valueClass().isAssignableFrom(cls))
        return type;
    return null;
  }
  private static boolean registerDefaults()
  {
    register(new BooleanType());
    register(new DateFormatter(Tristate.MAYBE));

    register(new DateType());
    register(new FloatType());
    register(new ListType());
    register(new IntegerType());
    register(new ColorType());
    register(new ResourceType());

    register(new XmlDocType());
    register(new EmailAddressType());

    register(new IdentifierType());
    register(new ConstantType(null));
    register(new KeywordType());
    register(new HierarchicalIdType());
    register(new DurationType());
    register(new SetType());
    return true;
  }
  /**
   * Must stay above defaultsRegistered, because static fields initialize in text order and
   * registerDefaults needs the map already created.
   */
  private static Map registry = new TreeMap();
  private static Integer zeroInteger = new Integer(0);
  private static Long zeroLong = new Long(0L);
  private static String emptyString = new String();
  private static boolean defaultsRegistered = registerDefaults();
}
