/*
 * A Date whose toString renders through DateFormatter, using its own time zone when one is set and
 * otherwise the zone from TimeZoneContext.
 */
package app.archive;

import java.util.Date;
import java.util.TimeZone;

public class FormattedDate
  extends Date
{
  private boolean localized;
  private boolean verbose;
  private boolean showZone;
  private TimeZone timeZone;

  public FormattedDate()
  {
  }

  @Override
  public String toString()
  {
    return format(this.timeZone != null ? this.timeZone : TimeZoneContext.getTimeZone(), this.showZone);
  }

  public String format(TimeZone timeZone, boolean showZone)
  {
    // showZone is used only for localized verbose output; the short and zoneless forms receive
    // just the zone.
    if (this.localized)
    {
      if (this.verbose)
        return DateFormatter.formatFull(this, timeZone, showZone);
      else
        return DateFormatter.formatShort(this, timeZone);
    }
    return DateFormatter.formatZoneless(this, timeZone);
  }

}
