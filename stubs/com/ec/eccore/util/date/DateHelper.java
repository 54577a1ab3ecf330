// Stand-in for the EC framework's date helper: today's date and the ISO text yyyy-MM-dd'T'HH:mm:ss bound into to_date masks.
package com.ec.eccore.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper {

    private DateHelper() {
    }

    /** Today at 00:00:00. */
    public static Date getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** yyyy-MM-dd'T'HH:mm:ss, or null for null. */
    public static String toIsoDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(date.getTime()));
    }
}
