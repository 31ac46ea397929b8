/*
 * Wraps a name so that it can serve as a key matched regardless of letter case, while sorting
 * stays case-sensitive.
 */
package app.archive;

/**
 * Equality and hashCode ignore case, but compareTo is case-sensitive.
 */
public class NameKey implements Comparable
{
  private String value;
  
  public String getValue() { return this.value; }

  
  /**
   * Folds each code point to upper case and then to lower case before the 31-based hash, so names
   * that differ only in case hash alike.
   */
  public int hashCode() {
    return this.value.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
      .reduce(0, (h, c) -> 31 * h + c);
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

  
  /**
   * Any argument that is not a NameKey causes a ClassCastException.
   */
  public int compareTo(Object obj) {
    return compareValue((NameKey)obj);
  }
}
