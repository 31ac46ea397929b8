/*
 * Holds a label string, returned by both getLabel and toString.
 */
package app.archive;

public class Labeled
{
  private String label;

  public String getLabel()
  {
    return this.label;
  }

  @Override
  public String toString()
  {
    return this.label;
  }

}
