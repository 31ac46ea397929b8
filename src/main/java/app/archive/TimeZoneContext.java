/*
 * Returns the time zone this thread has stored in zoneHolder, or the JVM default zone when it has
 * stored none.
 */
package app.archive;

import java.util.TimeZone;

public class TimeZoneContext {

    public static TimeZone getTimeZone() {
        TimeZone ret = (TimeZone)zoneHolder.get();
        if (ret == null) {
            return TimeZone.getDefault();
        }
        return ret;
    }

    private static ThreadLocal zoneHolder = new ThreadLocal();
}
