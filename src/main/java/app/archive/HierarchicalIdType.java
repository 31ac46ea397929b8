/*
 * Value type for hierarchical identifiers that defers validation and parsing to HierarchicalId;
 * values are formatted back with toString.
 */
package app.archive;

import arc.dtype.HierarchicalId;

public class HierarchicalIdType
  extends ValueType
{
  public static final HierarchicalIdType INSTANCE = new HierarchicalIdType();

  public static String defaultTypeName()
  {
    return "hierarchical-id";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public boolean matches(String s)
  {
    return (HierarchicalId.isValid(s));
  }

  @Override
  public Object parse(Object obj)
    throws HierarchicalId.ExNotHierarchicalId
  {
    // Existing HierarchicalId values pass through unchanged; anything else is parsed from its
    // string form, which can throw ExNotHierarchicalId.
    if (obj instanceof HierarchicalId)
      return obj;
    return HierarchicalId.parse(obj.toString());
  }

  @Override
  public Class valueClass()
  {
    return HierarchicalId.class;
  }

  @Override
  public String format(Object obj)
  {
    return obj.toString();
  }

  @Override
  public String describe()
  {
    return ("A hierarchical identifier of the form N.N.N - arbitrary depth");
  }

}
