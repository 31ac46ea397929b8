/*
 * Builds a readable parse error from the token where parsing failed and the token sequences that
 * would have been accepted, listing each expected sequence on its own indented line. Detailed text
 * is produced only when detailMessages is true; otherwise the plain Throwable message is returned,
 * which is null for the no-argument constructor. The detailed path needs currentToken with a
 * following token, plus tokenImages and expectedTokenSequences filled in.
 */
package arc.file.vfs.scan.policy.parser;

import app.archive.Token;

public class ParseException extends Exception {

  public ParseException() {
     detailMessages = false;
  }


  protected boolean detailMessages;

  @Override
  public String getMessage() {
    if (detailMessages)
    {
       StringBuffer expected = new StringBuffer();
       // Length of the longest expected sequence, which caps how many encountered tokens are
       // echoed below.
       int maxSize = 0;
       for (int i = 0; i < expectedTokenSequences.length; i++) {
         if (maxSize < expectedTokenSequences[i].length) {
           maxSize = expectedTokenSequences[i].length;
         }
         for (int j = 0; j < expectedTokenSequences[i].length; j++) {
           expected.append(tokenImages[expectedTokenSequences[i][j]]).append(" ");
         }
         // Sequences not ending in token kind 0 are prefixes, so they get a trailing ellipsis;
         // each sequence must be non-empty.
         if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
           expected.append("...");
         }
         expected.append(lineSeparator).append("    ");
       }
       String retval = "Encountered \"";
       Token tok = currentToken.next ;
       for (int i = 0; i < maxSize; i++) {
         if (i != 0) retval += " ";
         // Kind 0 ends the echo early and prints tokenImages[0] instead of the token text.
         if (tok.kind == 0) {
           retval += tokenImages[0];
           break;
         }
         retval += addEscapes(tok.image);
         tok = tok.next;
       }
       retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn ;
       retval += "." + lineSeparator;
       if (expectedTokenSequences.length == 1) {
         retval += "Was expecting:" + lineSeparator + "    ";
       } else {
         retval += "Was expecting one of:" + lineSeparator + "    ";
       }
       retval += expected.toString();
       return retval;
    }
    else
    {
       return super.getMessage();
    }
  }


  public Token currentToken;

  public int[][] expectedTokenSequences;

  public String[] tokenImages;

  protected String lineSeparator = System.getProperty("line.separator", "\n");
  
  protected String addEscapes(String str) {
      StringBuffer retval = new StringBuffer();
      char ch;
      for (int i = 0; i < str.length(); i++) {
        switch (str.charAt(i))
        {
           case 0 :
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
