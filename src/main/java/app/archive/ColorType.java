/*
 * Converts colours between java.awt.Color and text of the form #rgb or #rrggbb; matches accepts
 * exactly the text that parse accepts.
 */
package app.archive;

import java.awt.Color;
import java.text.ParseException;

public class ColorType
  extends ValueType
{
  public static String defaultTypeName()
  {
    return "color";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Colour of the form #rgb or #rrggbb";
  }

  @Override
  public boolean matches(String value)
  {
    return parses(value);
  }

  @Override
  public Object parse(Object object) throws ParseException
  {
    if (object instanceof Color)
      return object;
    String text = object.toString().trim();
    // Four-character text such as "#f80" has each non-# character doubled to "#ff8800"; any other
    // length passes through unchanged.
    String hex = text.length() == 4 ? text.replaceAll("([^#])", "$1$1") : text;
    if (hex.length() != 7 || hex.charAt(0) != '#' || !hex.substring(1).matches("[0-9a-fA-F]{6}"))
      throw new ParseException("Invalid color: " + text, 0);
    return new Color(Integer.parseInt(hex.substring(1), 16));
  }

  @Override
  public String format(Object object)
  {
    if (object instanceof String)
      return (String)object;
    // Setting bit 24 keeps leading zeros: pure blue 0x0000ff becomes "10000ff", and substring(1)
    // leaves "0000ff".
    return "#" + Integer.toHexString(0x1000000 | (((Color)object).getRGB() & 0xffffff)).substring(1);
  }

  @Override
  public Class valueClass()
  {
    return Color.class;
  }

}
