/*
 * Supplies a string value on demand; DynamicValueRegistry stores these by key.
 */
package app.archive;

public interface DynamicValueProducer {
  public String getValue();
}
