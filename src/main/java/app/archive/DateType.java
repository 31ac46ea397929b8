/*
 * Converts DateTime values to and from text with DateFormatter's patterns; parsing marks the value
 * as having a date, and as having a time when the text contains a colon. Formatting picks the
 * pattern from which parts the value holds.
 */
package app.archive;

import arc.utils.DateTime;

import java.text.ParseException;

public class DateType
  extends ValueType
{
  public static String defaultTypeName()
  {
    return "date-time";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public String describe()
  {
    return "Date of the form " + DateFormatter.DATE + " with an optional time HH:mm[:ss]";
  }

  @Override
  public boolean matches(String value)
  {
    return parses(value);
  }

  @Override
  public Object parse(Object object) throws ParseException
  {
    if (object instanceof DateTime)
      return object;
    String text = object.toString();
    // Any colon marks a time, so "01-Jan-2020 10:00" keeps its time while "01-Jan-2020" does not.
    return new DateTime(DateFormatter.parse(text), true, text.indexOf(':') >= 0);
  }

  @Override
  public String format(Object object)
  {
    if (object instanceof String)
      return (String)object;
    DateTime dt = (DateTime)object;
    // A value with neither part gets the empty pattern and formats to an empty string.
    String pattern = dt.hasDate() ? (dt.hasTime() ? DateFormatter.DATE_TIME : DateFormatter.DATE) : (dt.hasTime() ? "HH:mm:ss" : "");
    return DateFormatter.format(dt.toDate(), pattern, TimeZoneContext.getTimeZone());
  }

  @Override
  public Class valueClass()
  {
    return DateTime.class;
  }

}
