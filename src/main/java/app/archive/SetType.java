package app.archive;

import java.util.LinkedHashSet;
import java.util.Set;

public class SetType
  extends ListType
{
  public static String defaultTypeName()
  {
    return "set";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Comma-separated set of distinct values";
  }

  @Override
  public Object parse(Object object)
  {
    if (object instanceof Set)
      return object;
    return new LinkedHashSet(split(object.toString()));
  }

  @Override
  public Class valueClass()
  {
    return Set.class;
  }

}
