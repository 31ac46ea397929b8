package app.archive;

import java.io.Reader;

/**
 * Interface to a spelling dictionary used to report details about words.
 */
public interface Dictionary
{
  /** 
   * Returns true if the word is in a dictionary.
   */
  boolean contains(String word);
  
  /** 
   * Suggests a variant of 'word' which is in the dictionary.
   */
  String suggest(String word, String wrapperBefore, String wrapperAfter);
  
  /**
   * Returns true if this dictionary tells us to ignore a word if it is
   * found to be wrong.
   */
  boolean isIgnored(String word);
  
  /**
   * Loads the dictionary from a reader.
   */
  boolean load(Reader words);
  
  /**
   * The listener is registered by DictionaryReference on first resolution.
   */
  void addListener(DictionaryListener listener);
}
