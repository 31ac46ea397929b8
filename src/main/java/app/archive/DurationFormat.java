/*
 * Wraps a millisecond count and renders it as hours, minutes and seconds with three decimal
 * places.
 */
package app.archive;

public class DurationFormat {

    private final long millis;

    private DurationFormat(long millis) {
        this.millis = millis;
    }

    public static DurationFormat fromMillis(long millis) {
        return new DurationFormat(millis);
    }

    public static String format(long millis) {
        // Negative counts render as zero.
        long ms = Math.max(millis, 0);
        long h = ms / 3600000, m = ms / 60000 % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (h > 0 || m > 0) sb.append(m).append("m ");
        // Adding 1000 before dropping the first digit pads milliseconds to three digits: 3723045
        // ms prints "1h 2m 3.045s" and 5 ms prints "0.005s".
        sb.append(ms / 1000 % 60).append('.').append(Long.toString(1000 + ms % 1000).substring(1)).append('s');
        return sb.toString();
    }

    @Override
    public String toString() {
        return format(millis);
    }
}
