/*
 * Value type that parses text into an XmlDoc, passes existing XmlDoc instances through, and
 * reports parse failures as the checked ExInvalid.
 */
package arc.dtype;

import app.archive.ValueType;
import arc.xml.XmlDoc;

import java.io.StringReader;

public class XmlDocType extends ValueType
{
  public static class ExInvalid extends Throwable
  {
    public ExInvalid(String doc, String invalidity)
    {
      super("Cannot convert '" + doc + "' to data type " + documentTypeName() + ": " + invalidity);
    }
  };
  @Override
  public boolean matches(final String value)
  {
    // Every string is accepted here; the actual check happens only in parse.
    return true;
  }
  @Override
  public String format(final Object value)
  {
    return value.toString();
  }
  @Override
  public Object parse(final Object value)
    throws ExInvalid
  {
    if (value instanceof XmlDoc)
      return value;
    // Any input that is not an XmlDoc is parsed from its toString form.
    final String doc = value.toString();
    try
    {
      final XmlDoc ret = new XmlDoc();
      ret.parse(new StringReader(doc));
      return ret;
    }
    catch (Throwable e)
    {
      // Any failure, including runtime errors, is rethrown with the input text and the cause's
      // localized message.
      throw new ExInvalid(doc, e.getLocalizedMessage());
    }
  }
  @Override
  public String describe()
  {
    return "XML document fragment";
  }
  @Override
  public Class valueClass()
  {
    return null;
  }
  @Override
  public String typeName()
  {
    return documentTypeName();
  }
  public static String documentTypeName()
  {
    return "document";
  }
  public static final XmlDocType INSTANCE = new XmlDocType();
}
