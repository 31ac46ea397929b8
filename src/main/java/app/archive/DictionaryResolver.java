package app.archive;

/**
 * Loads or returns a dictionary by name.
 */
public interface DictionaryResolver
{
  /**
   * Used by DictionaryFactory when no name is given.
   */
  Dictionary resolveDefault();
  Dictionary resolve(String dictionaryName);
}
