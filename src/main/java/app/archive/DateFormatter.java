/*
 * Converts dates to and from day-month-year text with English month names, in the time zone from
 * TimeZoneContext. Parsing tries four patterns from most to least detailed and takes the first
 * that reads the whole text; formatting decides from a Tristate whether to show the time. Each
 * call builds a new non-lenient SimpleDateFormat rather than sharing one.
 */
package app.archive;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter extends ValueType {

    static final String DATE = "dd-MMM-yyyy";
    static final String DATE_TIME = "dd-MMM-yyyy HH:mm:ss";
    /**
     * Order matters: parse tries the zoned pattern first and date-only last, and formatFull and
     * formatShort pick entries 0 and 2.
     */
    private static final String[] PATTERNS = { DATE_TIME + " z", DATE_TIME, "dd-MMM-yyyy HH:mm", DATE };

    private Tristate showTime;

    public DateFormatter(Tristate showTime) {
        this.showTime = showTime;
    }

    public static String defaultTypeName() {
        return "date";
    }

    @Override
    public String typeName() {
        return defaultTypeName();
    }

    @Override
    public String describe() {
        return "Date of the form " + DATE + "[ HH:mm:ss]";
    }

    @Override
    public boolean matches(String value) {
        return parses(value);
    }

    @Override
    public Object parse(Object object) throws ParseException {
        if (object instanceof Date) return object;
        return parse(object.toString());
    }

    @Override
    public String format(Object object) {
        if (object instanceof String) return (String)object;
        Date date = (Date)object;
        TimeZone zone = TimeZoneContext.getTimeZone();
        // YES shows the time; when showTime is uncertain, the time is shown only if the date is
        // not exactly midnight in the zone, so 09:30 shows it and 00:00:00 does not.
        boolean time = showTime == Tristate.YES;
        if (showTime.isUncertain()) {
            Calendar c = Calendar.getInstance(zone);
            c.setTime(date);
            time = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
        }
        return format(date, time ? DATE_TIME : DATE, zone);
    }

    @Override
    public Class valueClass() {
        return Date.class;
    }

    public static String formatFull(Date date, TimeZone zone, boolean showZone) {
        return format(date, showZone ? PATTERNS[0] : DATE_TIME, zone);
    }

    public static String formatShort(Date date, TimeZone zone) {
        return format(date, PATTERNS[2], zone);
    }

    public static String formatZoneless(Date date, TimeZone zone) {
        return format(date, DATE_TIME, zone);
    }

    public static Date parse(String text) throws ParseException {
        String s = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition pos = new ParsePosition(0);
            // Requiring the position to reach the end rejects prefix matches, so "01-Jan-2020
            // 10:00" cannot be taken by the date-only pattern and is read by the HH:mm one.
            Date date = formatOf(pattern, TimeZoneContext.getTimeZone()).parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) return date;
        }
        throw new ParseException("Invalid date: " + text, 0);
    }

    /**
     * Package-private so DateType can format with its own pattern.
     */
    static String format(Date date, String pattern, TimeZone zone) {
        return formatOf(pattern, zone).format(date);
    }

    private static SimpleDateFormat formatOf(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
        // into the next month.
        f.setLenient(false);
        f.setTimeZone(zone);
        return f;
    }
}
