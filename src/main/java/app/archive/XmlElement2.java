/*
 * Tree element with attribute nodes and child elements. getPath joins the names from the root down
 * with "/", and select walks a path through children. Each step matches names regardless of case
 * and may filter on an attribute's resolved value.
 */
package app.archive;

import java.util.Iterator;
import java.util.List;

public class XmlElement2 extends XmlNode2  {
  private List attributes;
  private List children;
  
  /**
   * A child "item" under a root "data" gives "data/item".
   */
  public String getPath() {
    if (getParent() != null) {
      return getParent().getPath() + "/" + getName();
    } else {
      return getName();
    }
  }
  
  public XmlElement2 select(String path) {
    return select(path, null);
  }
  
  // Resolves a '/'-separated path; a segment may carry an [@attr='value'] filter.
  public XmlElement2 select(String path, String attrName) {
    String aValue = null;
    String rest;
    // Splits off the first segment; for "a/b" the current step handles "a" and "b" is resolved
    // from the matched child.
    int i = path.indexOf('/');
    if (i == -1) {
      rest = null;
    } else {
      rest = path.substring(i + 1);
      path = path.substring(0, i);
    }
    int j = path.indexOf("[");
    if (j != -1) {
      // Assumes the segment ends with "]"; for "item[@id='7']" this gives filter = "@id='7'".
      String filter = path.substring(j + 1, path.length() - 1);
      path = path.substring(0, j);
      int k = filter.indexOf('=');
      if (k != -1) {
        String key = filter.substring(0, k);
        String quotedValue = filter.substring(k + 1);
        // Only filters whose key starts with "@" take effect; any other filter is dropped.
        if (key.startsWith("@")) {
          attrName = key.substring(1);
          // Strips the first and last characters, so "'7'" becomes 7.
          aValue = quotedValue.substring(1, quotedValue.length() - 1);
        }
      }
    }
    XmlElement2 e = null;
    // "." stays on this element and ".." moves to the parent; neither looks at the filter.
    if (path.equals(".")) {
      e = this;
    } else if (path.equals("..")) {
      e = (XmlElement2)getParent();
    } else if (CollectionUtils.isNotEmpty(this.children)) {
      for (Iterator it = this.children.iterator(); it.hasNext(); ) {
        XmlElement2 child = (XmlElement2)it.next();
        // Names match regardless of case and the first qualifying child wins.
        if (child.getName().equalsIgnoreCase(path)) {
          if (attrName == null) {
            e = child;
            break;
          }
          XmlAttributeNode attr = child.findAttribute(attrName);
          if (attr != null
              && (aValue == null || attr.getValue() != null && attr.getValue().resolve() != null && attr.getValue().resolve().equals(aValue))) {
            e = child;
            break;
          }
        } 
      } 
    } 
    // The rest of the path is resolved without attrName, so an attribute passed by the caller
    // filters only the first segment.
    if (e != null && rest != null)
      e = e.select(rest); 
    return e;
  }
  
  /**
   * Returns the first attribute whose name matches regardless of case, or null.
   */
  public XmlAttributeNode findAttribute(String aName) {
    if (CollectionUtils.isNotEmpty(this.attributes)) {
      for (Iterator it = this.attributes.iterator(); it.hasNext(); ) {
        XmlAttributeNode a = (XmlAttributeNode)it.next();
        if (a.getName().equalsIgnoreCase(aName))
          return a; 
      } 
    }
    return null;
  }
}
