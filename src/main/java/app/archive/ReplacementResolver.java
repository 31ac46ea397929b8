/*
 * Supplies the output text for attributes and element text in place of the serializer's own
 * formatting.
 */
package app.archive;

public interface ReplacementResolver {
  public String resolveAttribute(XmlAttribute attr, XmlAttributeNode node);
  
  public String resolveText(XmlElement element, XmlElement2 context);
}
