package app.archive;

/**
 * Base tree node with a name, data type, typed value and parent link.
 */
public abstract class XmlNode2  {
  private String name;
  private ValueType dataType;
  private TypedValue value;
  private XmlNode2 parent;

  public String getName() {
    return this.name;
  }

  public XmlNode2 getParent() {
    return this.parent;
  }


  public ValueType getDataType() {
    return this.dataType;
  }


  public abstract String getPath();

  public TypedValue getValue() {
    return this.value;
  }
  
  public String toString() {
    return getName();
  }
  
  /**
   * Two nodes are equal when their paths match; null or a non-node argument is not equal.
   */
  public boolean equals(Object o) {
    return (o instanceof XmlNode2) && getPath().equals(((XmlNode2)o).getPath()); 
  }
}
