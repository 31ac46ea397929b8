/*
 * Pairs a regular expression with its replacement text; TextPrinter applies these through
 * replaceAll.
 */
package app.archive;

class Replacement 
{
  private String pattern;
  private String replacement;

  public String getPattern() {
    return this.pattern;
  }

  public String getReplacement() {
    return this.replacement;
  }
}
