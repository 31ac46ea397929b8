package app.archive;

import java.util.Iterator;
import java.util.List;

/**
 * Element node with attribute and child lists, addressable by slash-separated paths.
 */
public class XmlElement2 extends XmlNode2  {
  private List attributes;
  private List children;
  
  /**
   * Path is the parent's path plus "/" plus this name; a root returns its bare name.
   */
  public String getPath() {
    if (getParent() != null) {
      return getParent().getPath() + "/" + getName();
    } else {
      return getName();
    }
  }
  
  public XmlElement2 select(String p) {
    return select(p, null);
  }
  
  // Resolves a '/'-separated path; a segment may carry an [@attr='value'] filter.
  public XmlElement2 select(String p, String a) {
    String aValue = null;
    String rest;
    // Splits off the first segment; the remainder is resolved recursively from the matched
    // element.
    int i = p.indexOf('/');
    if (i == -1) {
      rest = null;
    } else {
      rest = p.substring(i + 1);
      p = p.substring(0, i);
    }
    int j = p.indexOf("[");
    if (j != -1) {
      // Assumes the segment ends with "]"; for "item[@id='7']" this gives q = "@id='7'".
      String q = p.substring(j + 1, p.length() - 1);
      p = p.substring(0, j);
      int k = q.indexOf('=');
      if (k != -1) {
        String f = q.substring(0, k);
        String g = q.substring(k + 1);
        if (f.startsWith("@")) {
          a = f.substring(1);
          // Strips one character from each end, so "'7'" becomes "7"; the quote style is not
          // checked.
          aValue = g.substring(1, g.length() - 1);
        }
      }
    }
    XmlElement2 e = null;
    if (p.equals(".")) {
      e = this;
    } else if (p.equals("..")) {
      // Returns null for a root element.
      e = (XmlElement2)getParent();
    } else if (CollectionUtils.isNotEmpty(this.children)) {
      for (Iterator it = this.children.iterator(); it.hasNext(); ) {
        XmlElement2 c = (XmlElement2)it.next();
        if (c.getName().equalsIgnoreCase(p)) {
          if (a == null) {
            e = c;
            break;
          }
          // The caller's attribute name only needs to be present; a value filter also needs the
          // resolved value to match exactly.
          XmlAttributeNode d = c.findAttribute(a);
          if (d != null
              && (aValue == null || d.getValue() != null && d.getValue().resolve() != null && d.getValue().resolve().equals(aValue))) {
            e = c;
            break;
          }
        } 
      } 
    } 
    // Null at any step stops the descent and returns null.
    if (e != null && rest != null)
      e = e.select(rest); 
    return e;
  }
  
  /**
   * Names match case-insensitively; the first match is returned.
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
