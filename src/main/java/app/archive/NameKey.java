package app.archive;

/**
 * Equality ignores case, but hashCode and compareTo are case-sensitive.
 */
public class NameKey implements Comparable
{
  private String value;
  
  public String getValue() { return this.value; }

  
  public int hashCode() {
    return this.value.hashCode();
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof NameKey) {
      return StringUtils.equalsIgnoreCase(this.value, ((NameKey)obj).value);
    }
    return false;
  }
  
  public String toString() {
    return this.value;
  }
  
  public int compareValue(NameKey other) {
    return this.value.compareTo(other.value);
  }

  
  public int compareTo(Object obj) {
    return compareValue((NameKey)obj);
  }
}
