package arc.xml.xpath.parser;

public class TokenMgrError extends Error {

  /**
   * Returns the message of the lexical error.
   */
  public String getMessage() {
    // Returns the plain message unchanged.
    return super.getMessage();
  }
}
