package arc.xml.xpath;

import app.archive.XmlTextHolder;

import java.util.Iterator;
import java.util.List;

public class XPath {

  private List steps;

  /**
   * @return the steps joined with "/", or null if there are no steps
   */
  public String toString() {
    // No steps gives null, not an empty string.
    if (steps == null)
      return null;

    String path = null;
    for (Iterator it = steps.iterator(); it.hasNext();) {
      XmlTextHolder step = (XmlTextHolder)it.next();
      if (path == null)
        path = step.getText();
      else
        path = path + "/" + step.getText();
    }
    return path;
  }

  /**
   * Thrown for an invalid XPath.
   */
  public static class ExInvalid extends Throwable {

  }
}
