package app.archive;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects and returns all the words from a String.
 */
public class WordCollector implements WordSink
{
  /**
   * Collector with length limits
   */
  public WordCollector(int minLength, int maxLength)
  {
    this.minLength = minLength;
    this.maxLength = maxLength;
    // Words are stored only once a word passes the length limits.
    words = null; // Delay creation unless needed
  }
  
  /**
   * Get the words in an order insensitive Set, or null if none were collected.
   */
  public Set getWords()
  {
    // Returns null, not an empty set, when nothing was collected.
    return words;
  }
  
  /**
   * Word report.
   */
  @Override
  public boolean accept(String word, int offset)
  {
    // Collect
    if(word.length() >= minLength && word.length() <= maxLength)
    {
      if(words == null) words = new HashSet();
      words.add(word);
    }
    // Never asks the splitter to stop.
    return true;
  }
  
  private int minLength;
  private int maxLength;
  private Set words;
}
