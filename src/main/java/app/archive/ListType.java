/*
 * Converts between lists and comma-separated text. Parsing splits on commas and trims each item;
 * formatting joins items with DataTypeFactory.stringify and commas, with no escaping, so an item
 * that contains a comma reads back as two.
 */
package app.archive;

import arc.dtype.DataTypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListType
  extends ValueType
{
  public static String defaultTypeName()
  {
    return "list";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Comma-separated list of values";
  }

  @Override
  public boolean matches(String value)
  {
    // Any non-null text is accepted, since every text splits into a list.
    return value != null;
  }

  @Override
  public Object parse(Object object)
  {
    if (object instanceof List)
      return object;
    return split(object.toString());
  }

  @Override
  public String format(Object object)
  {
    if (object instanceof String)
      return (String)object;
    StringBuilder sb = new StringBuilder();
    for (Iterator it = ((Collection)object).iterator(); it.hasNext(); )
    {
      sb.append(DataTypeFactory.stringify(it.next()));
      if (it.hasNext())
        sb.append(',');
    }
    return sb.toString();
  }

  @Override
  public Class valueClass()
  {
    return List.class;
  }

  static List split(String text)
  {
    List list = new ArrayList();
    // Blank text gives an empty list, not a list holding one empty string.
    if (text.trim().isEmpty())
      return list;
    // Items are trimmed and inner empty items kept, so "a, ,b" gives a, "" and b; String.split
    // drops trailing empties, so "a,b," gives a and b.
    for (String s : text.split(","))
      list.add(s.trim());
    return list;
  }

}
