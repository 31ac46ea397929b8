/*
 * Prints the children of an element tree as indented text lines, recursing one indent level deeper
 * for each level of nesting. The root element itself is not printed; each child line holds the
 * separator, the name, the attributes and the value. With the defaults, a child "a" with id="7"
 * prints as four spaces followed by :a -id "7". The wrap strings, line suffix, replacements and
 * quote mark start as null and then take no effect.
 */
package app.archive;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TextPrinter  
{
  private PrintStream out;
  private String indentText;
  private String keySeparator;
  private String valueMarker;
  private String openWrap;
  private String closeWrap;
  private String lineSuffix;
  private Vector replacements;
  private String quoteMark;
  private boolean newlines;
  
  public TextPrinter(PrintStream out) {
    this.indentText = "    ";
    this.keySeparator = ":";
    this.valueMarker = "-";
    this.openWrap = null;
    this.closeWrap = null;
    this.lineSuffix = null;
    this.replacements = null;
    this.quoteMark = null;
    this.newlines = true;
    this.out = out;
  }
  
  public void print(XmlElement e) {
    if (e == null) return; 
    printNodes(e.getChildren(), 1);
  }
  
  /**
   * A null list prints nothing, and every entry is cast to XmlElement.
   */
  private void printNodes(List nodes, int indent) {
    if (nodes == null) return;
    int i = 0;
    while (i < nodes.size()) {
      XmlElement node = (XmlElement)nodes.get(i);
      indent(indent);
      this.out.print(this.keySeparator + node.getName());
      if (node.getAttributes() != null) {
        for (Iterator it = node.getAttributes().iterator(); it.hasNext(); ) {
          XmlAttribute a = (XmlAttribute)it.next();
          this.out.print(" ");
          // Replacements run before any quoting, so the patterns see the raw attribute text.
          String value = applyReplacements(a.getValueString());
          // A value that itself starts with the marker "-" is wrapped in quoteMark, but only when
          // a quote mark is set.
          if (value.startsWith(this.valueMarker) && this.quoteMark != null) {
            value = this.quoteMark + identity(value) + this.quoteMark;
          }
          this.out.print(this.valueMarker + a.getName() + " \"" + value + "\"");
        } 
      }
      if (node.getValue() != null) {
        this.out.print(" \"" + identity(applyReplacements(node.getValue())) + "\"");
      }
      newline();
      List children = node.getChildren();
      if (children != null) {
        // The close wrap is printed only when openWrap is set, so the two strings act as one
        // switch.
        if (this.openWrap != null) {
          indent(indent);
          this.out.print(this.openWrap);
          newline();
        } 
        printNodes(children, indent + 1);
        if (this.openWrap != null) {
          indent(indent);
          this.out.print(this.closeWrap);
          newline();
        } 
      } 

      i++;
    } 
  }
  
  /**
   * Applies each pattern in list order, with every step working on the previous result. The
   * patterns are regular expressions, so special characters in them need escaping.
   */
  private String applyReplacements(String val) {
    if (this.replacements == null) return val;
    for (int i = 0; i < this.replacements.size(); i++) {
      Replacement r = (Replacement)this.replacements.get(i);
      val = val.replaceAll(r.getPattern(), r.getReplacement());
    } 
    return val;
  }
  
  private String identity(String val) {
    return val;
  }
  
  /**
   * When newlines is off, each line break turns into a single space and the whole tree prints on
   * one line.
   */
  protected void newline() {
    if (this.newlines) {
      if (this.lineSuffix != null) {
        this.out.print(this.lineSuffix);
      }
      this.out.print("\n");
    } else {
      this.out.print(" ");
    } 
  }
  
  /**
   * Prints indentText once per level; level 2 gives eight spaces with the default text.
   */
  protected void indent(int tabs) {
    if (this.indentText != null) {
      for (int i = 0; i < tabs; i++) {
        this.out.print(this.indentText);
      }
    } 
  }
}
