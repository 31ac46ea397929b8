package arc.xml.xpath.parser;

import app.archive.Token;

public class ParseException extends Exception {

  /**
   * whether the detailed message is built from the parse tokens
   */
  protected boolean specified;

  /**
  * This is the last token that has been consumed successfully.  If
  * this object has been created due to a parse error, the token
  * followng this token will (therefore) be the first error token.
  */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the generated
   * parser within which the parse error occurred.
   */
  public String[] tokenImage;

  public ParseException() {
    super();
    specified = false;
  }


  /**
   * Returns a detailed message for the Throwable.  Unless the exception
   * was created from the parse tokens, the plain message is returned;
   * otherwise the message lists the encountered tokens, their position
   * and the expected token sequences.
   */
  public String getMessage() {
    // When the exception is not built from tokens, the message is the plain one and the token
    // fields are not read.
    if (!specified) {
       return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    // The longest expected sequence limits how many encountered tokens are echoed.
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
       if (maxSize < expectedTokenSequences[i].length) {
          maxSize = expectedTokenSequences[i].length;
       }
       for (int j = 0; j < expectedTokenSequences[i].length; j++) {
          expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
       }
       // A sequence that does not end in token 0 could continue, so "..." is appended.
       if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
          expected.append("...");
       }
       expected.append(lineSeparator).append("    ");
    }

    String retval = "Encountered \"";
    // The first token after the last consumed one is where the error begins.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      // Kind 0 ends the input; its image is printed and the echo stops.
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += escape(tok.image);
      tok = tok.next;
    }
    // Line and column come from the first error token.
    retval +=  "\" at line " +
        currentToken.next.beginLine + ", column " +
        currentToken.next.beginColumn;
    retval += ".";
    retval += lineSeparator;

    if (expectedTokenSequences.length == 1) {
       retval += "Was expecting:";
    } else {
       retval += "Was expecting one of:";
    }

    retval += lineSeparator + "    ";
    return retval + expected.toString();
  }

  /**
   * The end of line string for this machine.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");

  /**
   * Used to convert raw characters to their escaped version.
   */
  protected String escape(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i)) {
      // NUL characters are dropped.
      case 0:
        continue;
      case '\b':
        retval.append("\\b");
        continue;
      case '\t':
        retval.append("\\t");
        continue;
      case '\n':
        retval.append("\\n");
        continue;
      case '\f':
        retval.append("\\f");
        continue;
      case '\r':
        retval.append("\\r");
        continue;
      case '\"':
        retval.append("\\\"");
        continue;
      case '\'':
        retval.append("\\\'");
        continue;
      case '\\':
        retval.append("\\\\");
        continue;
      default:
        if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
          String s = "0000" + Integer.toString(ch, 16);
          retval.append("\\u" + s.substring(s.length() - 4, s.length()));
        } else {
           retval.append(ch);
        }
        continue;
      }
    }
    return retval.toString();
  }

}
