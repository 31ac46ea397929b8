/*
 * Parses durations given as a plain millisecond count or as text like "1h 2m 3.5s" into
 * DurationFormat values, and formats them through DurationFormat, whose output this parser reads
 * back.
 */
package app.archive;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationType
  extends ValueType
{
  /**
   * Hours and minutes are optional, seconds are required, and at most three fractional digits are
   * allowed.
   */
  private static final Pattern TEXT = Pattern.compile("(?:(\\d+)h\\s*)?(?:(\\d+)m\\s*)?(\\d+)(?:\\.(\\d{1,3}))?s");

  public static String defaultTypeName()
  {
    return "duration";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Duration in milliseconds or of the form [Hh ][Mm ]S.mmms";
  }

  @Override
  public boolean matches(String value)
  {
    return parses(value);
  }

  @Override
  public Object parse(Object object) throws ParseException
  {
    if (object instanceof DurationFormat)
      return object;
    String text = object.toString().trim();
    // Text made only of digits is taken as milliseconds.
    if (text.matches("\\d+"))
      return DurationFormat.fromMillis(Long.parseLong(text));
    Matcher m = TEXT.matcher(text);
    if (!m.matches())
      throw new ParseException("Invalid duration: " + text, 0);
    // Missing groups count as zero; "1h 2m 3s" gives (1*60+2)*60000 + 3*1000 = 3723000.
    long millis = (part(m, 1) * 60 + part(m, 2)) * 60000 + part(m, 3) * 1000;
    if (m.group(4) != null)
      millis += Long.parseLong((m.group(4) + "00").substring(0, 3));
    return DurationFormat.fromMillis(millis);
  }

  @Override
  public String format(Object object)
  {
    return object.toString();
  }

  @Override
  public Class valueClass()
  {
    return DurationFormat.class;
  }

  private static long part(Matcher m, int group)
  {
    return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
  }

}
