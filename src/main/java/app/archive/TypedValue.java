/*
 * Pairs text with a numeric type code. resolve returns the text itself, except for types 4 and 5:
 * there the text is a key into DynamicValueRegistry, and the result is that producer's value, or
 * null when the lookup or the producer throws.
 */
package app.archive;

public class TypedValue {
  private String text;
  private int type;

  public TypedValue(String text, int type) {
    this.text = text;
    this.type = type;
  }
  
  
  public String resolve() {
    switch (getType()) {
      case 4:
      case 5:
        try {
          return DynamicValueRegistry.getProducer(this.text).getValue();
        } catch (Throwable t) {
          return null;
        } 

      default:
        return this.text;
    }  
  }
  
  public int getType() { 
    return this.type;
  }
  public boolean equals(Object o) {
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue)o;
    if (getType() != other.getType()) {
      return false; 
    }
    return StringUtils.equals(this.text, other.text);
  }
}
