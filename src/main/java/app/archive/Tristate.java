/*
 * A four-valued answer: of() maps a boolean to YES or NO, and MAYBE and UNKNOWN are the uncertain
 * values.
 */
package app.archive;

public enum Tristate
{
  YES, NO, MAYBE, UNKNOWN;

  public static Tristate[] copyValues()
  {
    return values().clone();
  }

  public static Tristate of(boolean flag)
  {
    return (flag) ? YES : NO;
  }

  public boolean isYes()
  {
    if (equals(YES))
      return true;
    return false;
  }

  public boolean isUncertain()
  {
    switch(this)
    {
      case MAYBE:
      case UNKNOWN:
        return true;
      default:
        return false;
    }
  }

}
