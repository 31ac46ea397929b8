/*
 * Records an element while XmlSerializer writes it: its full name, the prefix before the first
 * colon, and its attributes. The attributes are either a flat String array of name/value pairs or
 * a List of XmlAttribute. The serializer keeps these records on a stack and asks them whether a
 * prefix already has an xmlns declaration.
 */
package app.archive;

import java.util.List;

class OpenTag {
  private String prefix;
  
  private String name;
  private Object attributes;
  
  public OpenTag(String name, Object attrs) {
    this.prefix = XmlSerializer.extractPrefix(name);
    this.name = name;
    this.attributes = attrs;
  }


  public String getPrefix() {
    return this.prefix;
  }


  public String getName() {
    return this.name;
  }


  /**
   * The tag needs no new declaration when it has no prefix or when its own attributes already
   * declare that prefix.
   */
  public boolean isNamespaceRedundant() {
    if (this.prefix == null) {
      return true;
    }
    return declaresNamespace(this.prefix);
  }


  public boolean declaresNamespace(String ns) {
    if (this.attributes == null) {
      return false;
    }
    if (this.attributes instanceof String[]) {
      String[] attrs = (String[])this.attributes;
      // Names sit at even slots and values at odd slots, so the loop steps by two.
      for (int i = 0; i < attrs.length; i += 2) {
        String key = attrs[i];
        if (key.startsWith("xmlns:") && key.equals("xmlns:" + ns)) {
          return true;
        }
      } 

    
    } else {
      
      // Any attributes object that is not a String array is assumed to be a List of XmlAttribute.
      List attrs = (List)this.attributes;
      for (int i = 0; i < attrs.size(); i++) {
        XmlAttribute a = (XmlAttribute)attrs.get(i);
        String key = a.getName();
        if (key.startsWith("xmlns:") && key.equals("xmlns:" + ns)) {
          return true;
        }
      } 
    } 

    return false;
  }
}
