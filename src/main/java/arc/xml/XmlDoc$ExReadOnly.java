package arc.xml;

import app.archive.XmlNode;

/**
 * Extends AssertionError, so it is unchecked.
 */
public class XmlDoc$ExReadOnly extends AssertionError {

  public XmlDoc$ExReadOnly(XmlNode node) {
    super("Attempt to modify read-only XML node: " + node.getPath());
  }

}
