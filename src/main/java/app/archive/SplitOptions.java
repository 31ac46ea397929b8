package app.archive;

/**
 * Options for splitting text into words.
 */
public class SplitOptions
{
  /**
   * If true, a hyphen inside a word does not split it, so 'add-on' is
   * reported as a single word.
   */
  public boolean joinHyphens = false;
  /**
   * If true, a word ending in a hyphen at the end of the text is reported
   * without the hyphen.
   */
  public boolean splitTrailing = false;
  /**
   * If wildcards is true then we promote the asterisk to a full word character.
   */
  public boolean wildcards = false;
  /**
   * Numeric words are only reported when this is true.
   */
  public boolean includeNumbers = false;
}
