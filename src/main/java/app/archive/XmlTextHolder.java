/*
 * Holds a text string that is read through getText.
 */
package app.archive;

public class XmlTextHolder {
  private String text;
  
  public XmlTextHolder() {}
  
  public String getText() {
    return this.text;
  }
}
