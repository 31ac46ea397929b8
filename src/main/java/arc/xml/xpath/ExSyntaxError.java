/*
 * Carries a failed XPath with an optional error position, detail text and expected alternatives,
 * and getMessage assembles them into one multi-line report, adding each section only when its
 * value is set.
 */
package arc.xml.xpath;

import java.util.Vector;

/**
 * Xpath parse exception. Contains parsed xpath, error position (if any) and details.
 * @see  XPath
 */
public class ExSyntaxError extends Throwable {

  private String xpath;
  /**
   * -1 means no position, and getMessage then leaves out the position section.
   */
  private int position = -1;
  private Vector expected;
  private String detail;

  public String getXpath() {
    return xpath;
  }
  public int getPosition() {
    return position;
  }
  public String getDetail() {
    return detail;
  }

  /**
   * @return java.lang.String
   */
  public String getMessage() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\nSyntax error in XPath:\n");
    buffer.append("    ").append(this.getXpath());

    if (this.getPosition() != -1) {
      buffer.append("\n\n");
      buffer.append("Error at [position: ").append(String.valueOf(this.getPosition())).append("]:\n");
      // Prints the expression up to the error point; with xpath "a/b[" and position 3 this line
      // reads "a/b ...".
      buffer.append("    ").append(this.getXpath().substring(0, this.getPosition())).append(" ...\n");
    }

    if (this.getDetail() != null) {
      buffer.append("\n");
      buffer.append("    ").append(this.getDetail());
    }

    if (this.expected != null) {
      buffer.append("\n\n");
      // One entry gets the singular heading, more than one the "one of" form.
      if (this.expected.size() == 1)
         buffer.append("    Expected:");
      else
         buffer.append("    Expected one of:");

      for (int i = 0; i < this.expected.size(); i++) {
        buffer.append("\n        ");
        buffer.append(this.expected.get(i).toString());
      }
    }

    return (buffer.toString());
  }


}
