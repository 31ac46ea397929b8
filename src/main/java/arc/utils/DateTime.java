package arc.utils;

import java.util.Date;

public class DateTime {

    private final Date date;
    private final boolean hasDate;
    private final boolean hasTime;

    public DateTime(Date date, boolean hasDate, boolean hasTime) {
        this.date = date;
        this.hasDate = hasDate;
        this.hasTime = hasTime;
    }

    public Date toDate() {
        return date;
    }

    public boolean hasDate() {
        return hasDate;
    }

    public boolean hasTime() {
        return hasTime;
    }
}
