package app.archive;

import java.util.Set;

/**
 * Splits text into words.
 */
public class WordSplitter
{
  /**
   * Scans the whole string; body must not be null.
   */
  public static void split(String body, WordSink listener, SplitOptions options)
  {
    splitRange(body, listener, 0, body.length(), options);    
  }
  
  /**
   * Passes the words in a range of text to a listener. Assumes entire words
   * exist within a range so the start or end of the range has a space or
   * other termination character.
   * 
   * Words are notified via an event and there may be more than one event
   * for a given word. To accumulate results collect the words into a set
   * (which ignores duplicates), as WordCollector does.
   */
  public static void splitRange(String body, WordSink listener, int startIndex,
    int endIndex, SplitOptions options)
  {
    // Sanity
    if(endIndex > body.length()) endIndex = body.length();
    
    // Scan looking for words
    int wordStart = startIndex;
    int i = startIndex;
    while(i < endIndex)
    {
      // Access this char (or character pair in case of non-BMP)
      int c = body.codePointAt(i);
      int cSize = Character.charCount(c);
      
      // Might make a new word
      boolean separator = false;

      // Unicode CJK characters
      if(isCjk(c))
      {
        // Because each glyph in this set is a complete word, we report each
        // character as a word
        separator = true;
        // Report previous word if needed
        if(wordStart < i)
        {
          // Note last character was at i-1 so a range is wordStart -> i
          String word = body.substring(wordStart, i);
          if(!emitWord(word, listener, wordStart, options))
          {
            // Stopped by the listener
            return;
          }
        }
        // Report 1 CJK character as the word
        String word = body.substring(i, i+cSize);
        if(!emitWord(word, listener, i, options))
        {
          // Stopped by the listener
          return;
        }
      }
      else
      {
        // With joinHyphens, "add-on" stays one word, while "add- on" splits into "add" and "on".
        if(options.joinHyphens && isHyphen(c))
        {
          // Ignore the hyphen if it is adjacent to another character or is
          // the last character and other options conditions are met
          separator = false;          
          // Completely ignore hyphen if it is a leading character
          if(wordStart == i)
          {
            separator = true;
          }
          // If trailing, decide whether to assume this is a word separator or
          // not
          else 
          {
            // Only a hyphen at the very end of body, not of the range, counts as trailing.
            if(i+cSize == body.length())
            {
              // Without splitTrailing, a final trailing hyphen stays part of the word.
              separator = options.splitTrailing;
              if(options.splitTrailing)
              {
                // Finished word
                if(wordStart < i)
                {              
                  String word = body.substring(wordStart, i);
                  if(!emitWord(word, listener, wordStart, options))
                  {
                    // Stopped by the listener
                    return;
                  }
                }            
              }
            }
            // Hyphen followed by a separator ends the word
            else if(isSeparator(body.codePointAt(i+cSize)))
            {
              // Finished word
              if(wordStart < i)
              {              
                String word = body.substring(wordStart, i);
                if(!emitWord(word, listener, wordStart, options))
                {
                  // Stopped by the listener
                  return;
                }
              }            
              // Update for next word
              separator = true;
            }
          }
        }
        else if(options.wildcards && isAsterisk(c))
        {
          // Pretend the asterisk is part of the word up to whitespace at edges
          separator = false;
          // Note that we don't remove this character from the word
        }
        else if(isSeparator(c))
        {
          // Finished word
          if(wordStart < i)
          {              
            String word = body.substring(wordStart, i);
            if(!emitWord(word, listener, wordStart, options))
            {
              // Stopped by the listener
              return;
            }
          }
          // Update for next word
          separator = true;
        }
      }

      // If we completed a word, then the start of a new word is the next
      // character (cSize because it may be a surrogate pair)
      i += cSize;
      // After a separator, the next word begins after it; a surrogate pair advances by 2.
      if(separator) wordStart = i;
    } // for chars in range

    // End of non-empty range
    if(wordStart < endIndex)
    {
      String word = body.substring(wordStart, endIndex);
      emitWord(word, listener, wordStart, options);      
    }
  }
  
  /**
   * Passes a word to the listener. Returns true if the scan should continue,
   * returns false if the listener asks to stop. Numeric words are skipped
   * unless includeNumbers is set.
   */
  private static boolean emitWord(String word, WordSink listener, int offset, SplitOptions options)
  {
    // Numbers are dropped unless includeNumbers is true.
    if(!options.includeNumbers && isNumeric(word)) 
    {
      return true;
    }
    // Every word reaches the listener in lower case.
    word = word.toLowerCase();
    return listener.accept(word, offset);
  }
  
  /**
   * Returns true if the word consists of digits, optionally with an 'x' or
   * 'X' as its second character.
   */
  public static boolean isNumeric(String word)
  {
    for(int i = 0; i < word.length(); ++i)
    {
      int c = word.codePointAt(i);
      boolean digit = Character.isDigit(c);
      if(!digit)
      {
        // Only the second position may hold x or X.
        if(i != 1) return false;
        char test = word.charAt(i);
        if(test == 'x' || test == 'X') continue;
        return false;
      }
    }
    return true;
  }

  public static Set collectAllWords(String body)
  {
    // Minimum length 0, so words of every length are kept.
    return collectWords(body, 0, Integer.MAX_VALUE);
  }
  /**
   * Returns null when no words pass the length filter.
   */
  public static Set collectWords(String body, int minLength, int maxLength)
  {
    return collectWords(body, minLength, maxLength, defaultOptions);
  }
  public static Set collectWords(String body, int minLength, int maxLength,
    SplitOptions options)
  {
    WordCollector wc = new WordCollector(minLength, maxLength);    
    split(body, wc, options);
    return wc.getWords();
  }
  public static final SplitOptions defaultOptions = new SplitOptions();
  
  private static boolean isCjk(int c)
  {
    if(c >= 0x1100 && c <= 0x11FF)
    {
      // Hangul Jamo
      return true;
    }
    if(c < 0x2E80) return false;
    if(c >= 0x2E80 && c <= 0x2EFF)
    {
      // CJK Radicals Supplement
      return true;
    }
    if(c >= 0x2F00 && c <= 0x2FDF)
    {
      // Kangxi Radicals
      return true;
    }
    if(c >= 0x2FF0 && c <= 0x2FFF)
    {
      // Ideographic Description Characters
      return true;
    }
    if(c >= 0x3000 && c <= 0x30FF)
    {
      // CJK Symbols, Hiragana, Katakana
      return true;
    }
    if(c >= 0x3100 && c <= 0x312F)
    {
      // Bopomofo
      return true;
    }
    if(c >= 0x3130 && c <= 0x318F)
    {
      // Hangul Compatibility Jamo
      return true;
    }
    if(c >= 0x3190 && c <= 0x319F)
    {
      // Kanbun
      return true;
    }
    if(c >= 0x31A0 && c <= 0x31BF)
    {
      // Bopomofo Extended
      return true;
    }
    if(c >= 0x31C0 && c <= 0x31EF)
    {
      // CJK Strokes
      return true;
    }
    if(c >= 0x31F0 && c <= 0x31FF)
    {
      // Katakana Phonetic Extensions
      return true;
    }
    if(c >= 0x3200 && c <= 0x32FF)
    {
      // Enclosed CJK Letters and Months
      return true;
    }
    if(c >= 0x3300 && c <= 0x33FF)
    {
      // CJK Compatibility
      return true;
    }
    if(c >= 0x3400 && c <= 0x4DFF)
    {
      // CJK Unified Ideographs Extension A
      return true;
    }
    // This range overlaps the Extension A and Unified Ideographs ranges.
    if(c >= 0x4000 && c <= 0xA48F)
    {
      // Up to and including Yi Syllables
      return true;
    }
    if(c >= 0x4E00 && c <= 0x9FFF)
    {
      // CJK Unified Ideographs
      return true;
    }
    if(c >= 0xAC00 && c <= 0xD7AF)
    {
      // Hangul Syllables
      return true;
    }
    if(c >= 0xA490 && c <= 0xA4CF)
    {
      // Yi Radicals
      return true;
    }
    if(c >= 0xF900 && c <= 0xFAFF)
    {
      // CJK Compatibility Ideographs
      return true;
    }
    if(c >= 0xFE30 && c <= 0xFE4F)
    {
      // CJK Compatibility Forms
      return true;
    }
    if(c >= 0x20000 && c <= 0x2A6DF)
    {
      // CJK Unified Ideographs Extension B
      return true;
    }
    if(c >= 0x2F800 && c <= 0x2FA1F)
    {
      // CJK Compatibility Ideographs Supplement
      return true;
    }
    return false;
  }
  private static boolean isHyphen(int c)
  {
    return c == '-'; 
  }
  private static boolean isAsterisk(int c)
  {
    return c == '*'; 
  }
  private static boolean isSeparator(int c)
  {
    // Allow underscores in words
    if(c == '_') return false;
    
    if(Character.isLetterOrDigit(c)) return false;
    
    // Anything else separates words
    return true;
  }
}
