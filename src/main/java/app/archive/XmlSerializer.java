/*
 * Writes XmlElement trees as XML text through the abstract writeChars. writeNode emits the start
 * tag, then the attributes from the element, from the definition element's value array or from a
 * resolver, then the escaped text, the children and the end tag. While its children are written,
 * each tag's OpenTag sits on a stack, and that stack decides whether a prefix already has an xmlns
 * declaration in scope. endAll and closeElement pop from the same stack, and reset clears it.
 */
package app.archive;

import java.util.List;
import java.util.Stack;

public abstract class XmlSerializer extends XmlWriter implements TextSink {
  /**
   * Holds the tags whose children are being written, with the outermost at the bottom.
   */
  private Stack openTags;
  private String encoding;
  private int depth;
  private boolean pretty;
  
  public XmlSerializer(String encoding) {
    this.openTags = new Stack();
    this.encoding = encoding;
    this.depth = 0;
    this.pretty = false;
  }
  
  public boolean isPrettyPrint()
  {
    return this.pretty;
  }
  
  /**
   * Without writeTag only the children are written, with no tag around them.
   */
  public void writeNode(XmlElement element, XmlElement2 definitionElement, boolean writeTag, ReplacementResolver resolver) { String data = element.getValueString(definitionElement);
    // Flat name/value pairs taken from the definition element, written after the element's own
    // attributes.
    String[] attributes = element.getValueArray(definitionElement);
    // A separate end tag is needed when there are children or text; otherwise the element closes
    // as "/>".
    boolean closeTag = (element.getChildren() != null || data != null);
    OpenTag ot = null;
    if (writeTag) {
      writeChars("<");
      String tagName = element.getName();
      writeChars(tagName);
      ot = new OpenTag(tagName, element.getAttributes());
      // The namespace declaration comes right after the tag name, before any other attribute.
      writeNamespaceDecl(ot);
      if (element.getAttributes() != null) {
        for (int i = 0; i < element.getAttributes().size(); i++) {
          XmlAttribute a = (XmlAttribute)element.getAttributes().get(i);
          writeChars(" ");
          writeChars(a.getName());
          writeChars("=\"");
          
          XmlAttributeNode attrDefinition = null;
          if (definitionElement != null) {
            // Definitions are matched by the attribute's local name, without its prefix.
            attrDefinition = definitionElement.findAttribute(a.getLocalName());
          }
          
          String val = null;
          // When a resolver is given, it replaces the attribute's own formatting.
          if (resolver == null) {
            val = a.formatValue(attrDefinition);
          } else {
            val = resolver.resolveAttribute(a, attrDefinition);
          }  
        
          writeEscaped(val);
          writeChars("\"");
        } 
      }

      
      if (attributes != null) {
        for (int i = 0; i < attributes.length; i += 2) {
          // Pairs with a null value are skipped; {"id","7","x",null} writes only id="7".
          if (attributes[i + 1] != null) {
            writeChars(" ");
            writeChars(attributes[i]);
            writeChars("=\"");
            writeEscaped(attributes[i + 1]);
            writeChars("\"");
          } 
        } 
      }
      
      if (closeTag) {
        writeChars(">");
        
        // writeText escapes the text, and null text writes nothing between the tags.
        String text = (resolver == null) ? data : resolver.resolveText(element, definitionElement);
        writeText(text);
      } else {
        writeChars("/>");
      } 
    } 
    
    if (element.getChildren() != null) {
      if (writeTag && isPrettyPrint()) writeChars("\n"); 
      // Pushed only for a tag that was written, so the children see this tag's prefix as declared;
      // it is popped once they are done.
      if (ot != null) this.openTags.push(ot); 
      for (int i = 0; i < element.getChildren().size(); i++) {
        XmlElement e = (XmlElement)element.getChildren().get(i);
        // The matching definition child is found through select, so the first child whose name
        // matches regardless of case is used.
        writeNode(e, 
            (definitionElement == null) ? null : definitionElement.select(e.getLocalName()), true, resolver);
      } 
      if (ot != null) this.openTags.pop();
    
    } 
    if (writeTag && closeTag) {
      writeChars("</");
      writeChars(element.getName());
      writeChars(">");
    } 
    
    if (writeTag && isPrettyPrint()) {
      writeChars("\n");
    }
  }
  
  /**
   * "ns:item" gives "ns", and a name without a colon gives null.
   */
  static String extractPrefix(String name) {
    int i = name.indexOf(':');
    if (i == -1) {
      return null;
    }
    return name.substring(0, i);
  }
  
  /**
   * The prefix counts as declared when any open ancestor uses it as its own prefix or carries an
   * xmlns attribute for it.
   */
  private boolean isNamespaceDeclared(String ns) {
    for (int i = 0; i < this.openTags.size(); i++) {
      OpenTag ot = (OpenTag)this.openTags.get(i);
      if ((ot.getPrefix() != null && ot.getPrefix().equals(ns)) || ot
        .declaresNamespace(ns)) {
        return true;
      }
    } 
    return false;
  }
  
  /**
   * Writes " xmlns:ns="uri"" only for a prefixed tag that declares nothing itself and has no
   * ancestor declaring the prefix. When neither the entity map nor the resolver knows the prefix,
   * the prefix itself is written as the URI.
   */
  private void writeNamespaceDecl(OpenTag ot) {
    if (ot.isNamespaceRedundant()) {
      return;
    }
    if (isNamespaceDeclared(ot.getPrefix())) {
      return;
    }
    String uri = resolveEntity(ot.getPrefix());
    
    writeChars(" xmlns:");
    writeChars(ot.getPrefix());
    writeChars("=\"");
    writeChars(uri);
    writeChars("\"");
  }
  
  public void writeEscaped(String data) {
    // Passes this serializer as the sink, so the escaped chunks reach writeChars through write.
    XmlEscaper.escape(getVersion(), data, this);
  }

  
  public void write(String data) {
    writeChars(data);
  }
  
  public void writeText(String data) {
    write(data, true);
  }

  
  public void write(String data, boolean escapeXml) {
    if (data == null) {
      return;
    }
    // With pretty printing, a lone newline is dropped and one leading newline is stripped, because
    // writeNode adds its own line breaks.
    if (isPrettyPrint()) {
      
      if (data.equals("\n")) return; 
      if (data.startsWith("\n")) data = data.substring(1); 
    } 
    if (escapeXml) {
      writeEscaped(data);
    } else {
      writeChars(data);
    } 
  }
  
  protected abstract void writeChars(String data);
  
  public void closeElement() {
    endElement(true);
  }
  
  private void endElement(boolean indent) {
    // Closes the innermost open tag; an empty stack throws EmptyStackException.
    OpenTag ot = (OpenTag)this.openTags.pop();
    
    writeChars("</");
    writeChars(ot.getName());
    writeChars(">");
    
    if (indent && isPrettyPrint()) {
      writeChars("\n");
    }
  }
  
  public void endAll() {
    // Closes the open tags from the innermost outward until none are left.
    while (!this.openTags.empty()) {
      closeElement();
    }
  }

  
  /**
   * Clears the open tags so a reused serializer starts with no namespace context.
   */
  public void reset() {
    super.reset();
    this.openTags.clear();
    this.depth = 0;
  }
}
