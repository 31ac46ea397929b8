package app.archive;

import java.net.URI;

public class ResourceType
  extends ValueType
{
  public static String defaultTypeName()
  {
    return "resource";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Resource identifier (URI)";
  }

  @Override
  public boolean matches(String value)
  {
    try
    {
      return value != null && parse(value) != null;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  @Override
  public Object parse(Object object)
  {
    if (object instanceof URI)
      return object;
    return URI.create(object.toString());
  }

  @Override
  public String format(Object object)
  {
    return object.toString();
  }

  @Override
  public Class valueClass()
  {
    return URI.class;
  }

}
