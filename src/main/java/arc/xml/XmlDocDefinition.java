/*
 * Declares a shared empty-node TypedValue built from null and -1, plus a checked exception for
 * invalid XPath expressions.
 */
package arc.xml;

import app.archive.TypedValue;
import app.archive.XmlMarker;

public class XmlDocDefinition {

  public static final TypedValue EMPTY_NODE = new TypedValue(null, -1);

  private static XmlMarker defaultDefinition = null;

  public static class ExInvalidXpath extends Exception {

  }
}
