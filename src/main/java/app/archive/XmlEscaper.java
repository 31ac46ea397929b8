/*
 * Escapes text for XML into a TextSink. findEscapeIndex finds the next character that needs
 * handling, and escape copies the plain runs between such characters unchanged. Characters that
 * cannot be written as is become a "^#code;" reference, or from version "1.1" on a standard
 * "&#code;" reference. unescapeCharRefs turns "^#digits;" references back into characters.
 */
package app.archive;

public class XmlEscaper 
{
  /**
   * Character 1 becomes "^#1;".
   */
  private static String escapeChar(char c) {
    return "^#" + (int)c + ";";
  }
  
  private static String escapeChar(String version, char c) {
    // NUL always uses the caret form, even under version 1.1.
    if (c == '\000') {
      return escapeChar(c);
    }
    
    // Versions are compared as strings, so "1.1" and anything sorting after it use numeric
    // character references.
    if (version != null && 
      version.compareTo("1.1") >= 0) {
      return "&#" + (int)c + ";";
    }
    
    return escapeChar(c);
  }
  
  /**
   * A null string writes nothing. A string that needs no escaping is written in one call.
   */
  public static void escape(String version, String s, TextSink sink) {
    if (s == null)
      return; 
    int last, index = findEscapeIndex(s, 0);
    if (index == -1) {
      sink.write(s);
      return;
    } 
    
    last = 0;
    while (index != -1) {
      // Writes the untouched run between the previous special character and this one.
      if (index != last) {
        sink.write(s.substring(last, index));
      }
      
      char c = s.charAt(index);
      switch (c) {
        case '\r':
          sink.write("&#13;");
          break;
        
        case '"':
          sink.write("&#34;");
          break;
        
        case '&':
          sink.write("&#38;");
          break;
        
        case '<':
          sink.write("&lt;");
          break;
        
        case '>':
          sink.write("&gt;");
          break;
        
        // With version "1.0", the text "^#12;" becomes "^#94;#12;", and unescapeCharRefs turns
        // that back into "^#12;".
        case '^':
          sink.write(escapeChar(version, c));
          break;
        
        default:
          if (isValidXmlChar(c)) {
            sink.write(String.valueOf(c));
            break;
          } 
          // From version "1.1" on, a surrogate pair is one valid character and is written as is.
          if (version != null && version.compareTo("1.1") >= 0 && Character.isHighSurrogate(c)
            && index + 1 < s.length() && Character.isLowSurrogate(s.charAt(index + 1))) {
            sink.write(s.substring(index, index + 2));
            // Skips the low surrogate, which was written together with its pair.
            index++;
            break;
          }
          // Under version "1.0", character 1 is written as "^#1;"; under "1.1" it is written as
          // "&#1;".
          sink.write(escapeChar(version, c));
          break;
      } 
      

      // Resumes the search just past the character that was handled.
      last = index + 1;
      index = findEscapeIndex(s, last);
    } 
    
    if (last < s.length()) {
      sink.write(s.substring(last));
    }
  }


  
  /**
   * Returns the index of the first character at or after start that needs handling, or -1.
   */
  private static int findEscapeIndex(String str, int start) {
    int len = str.length();
    
    for (int i = start; i < len; i++) {
      char c = str.charAt(i);
      // Codes 0 to 8 are never valid in XML text.
      if (c <= '\b')
        return i; 
      switch (c) {
        case '<':
        case '>':
        case '"':
        case '&':
          return i;

        case '\r':
          return i;

        case '^':
          // isCharRef searches forward from this position, so a '^' is flagged when a "^#...;"
          // with a body of digits starts at or after it.
          if (isCharRef(str, i))
            return i; 
          continue;

        default:
          if (!isValidXmlChar(c))
            return i; 
          continue;
      } 
    } 
    return -1;
  }
  
  /**
   * Accepts tab, line feed and carriage return, the range 0x20 to 0xD7FF, and 0xE000 to 0xFFFD.
   * Lone surrogates from 0xD800 to 0xDFFF fall outside these ranges.
   */
  public static boolean isValidXmlChar(char c) {
    switch (c) {
      case '\t':
      case '\n':
      case '\r':
        return true;
    } 

    
    if (c >= ' ' && c <= 55295)
      return true; 
    if (c >= '\ue000' && c <= 65533) {
      return true;
    }
    
    if (c >= 65536 && c <= 1114111)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * True when a "^#" at or after start is followed by a ';', with a body between them that
   * NumberUtils.isDigits accepts.
   */
  private static boolean isCharRef(String str, int start) {
    int index = str.indexOf("^#", start);
    if (index == -1) return false;
    
    int end = str.indexOf(";", index + "^#".length());
    if (end == -1) return false;

    
    if (!NumberUtils.isDigits(str.substring(index + "^#".length(), end))) {
      return false;
    }
    return true;
  }
  
  /**
   * "a^#60;b" becomes "a<b". A body that is not all digits, or that is too large for int, is kept
   * as written. Codes above 65535 wrap through the char cast, so 65601 gives 'A'.
   */
  public static String unescapeCharRefs(String s) {
    if (s == null) return s;
    
    int last = 0;
    
    int start = s.indexOf("^#", last);
    // A string with no complete reference is returned as the same object.
    if (start == -1) return s;
    
    int end = s.indexOf(";", start + "^#".length());
    if (end == -1) return s;
    
    StringBuilder sb = new StringBuilder(s.length());
    
    while (start >= 0) {
      if (start > last) {
        sb.append(s.substring(last, start));
      }
      
      String num = s.substring(start + "^#".length(), end);
      if (!NumberUtils.isDigits(num)) {
        sb.append("^#").append(num).append(";");
      } else {
        try {
          sb.append((char)Integer.parseInt(num));
        } catch (NumberFormatException e) {
          sb.append("^#").append(num).append(";");
        }
      } 
      
      // Moves past the ';' so the next search starts after this reference.
      last = end + ";".length();
      
      start = s.indexOf("^#", last);
      if (start == -1) {
        break;
      }
      
      end = s.indexOf(";", start + "^#".length());
      if (end == -1) {
        break;
      }
    } 
    
    if (last < s.length()) {
      sb.append(s.substring(last));
    }
    
    return sb.toString();
  }
}
