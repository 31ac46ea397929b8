package app.archive;

/**
 * Receives words found by WordSplitter.
 */
public interface WordSink
{
  /**
   * Receives a word and its offset. Returns true if processing should
   * continue or false if it should stop.
   */
  boolean accept(String word, int offset);
}
