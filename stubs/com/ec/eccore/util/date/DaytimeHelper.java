// Stand-in for the EC framework's daytime helper: periods of a time scope (start, following periods, the periods within a period) in the time zone of the setting "timezone" (default: the JVM's).
package com.ec.eccore.util.date;

import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.naming.NamingException;

import com.ec.eccore.util.Settings;

/**
 * Time scope codes: 1HR (or 1H), 2HR (2H), DAY, WEEK (from Monday), MTH, QTR, YR. ISO daytimes are
 * yyyy-MM-ddTHH:mm:ss; a 20th character (summer-time flag) is ignored when read.
 */
public class DaytimeHelper {

    private TimeZone timeZone = TimeZone.getDefault();

    /** Takes the time zone that decides the summer-time flag of sub-daily daytimes. */
    public void init() throws SQLException, NamingException {
        String zone = Settings.get("timezone");
        timeZone = zone == null || zone.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.trim());
    }

    /** The daytime as given, in periods of the time scope. */
    public IDaytime createDaytime(String isoDaytime, String timeScopeCode) throws DaytimeException {
        return createDaytime(isoDaytime, timeScopeCode, false);
    }

    /** The daytime in periods of the time scope; truncate: moved back to the start of its period. */
    public IDaytime createDaytime(String isoDaytime, String timeScopeCode, boolean truncate) throws DaytimeException {
        Calendar c = calendar(parse(isoDaytime));
        if (truncate) {
            truncate(c, timeScopeCode);
        } else {
            step(timeScopeCode);
        }
        return new Daytime(c.getTime(), timeScopeCode);
    }

    /** The daytime the given number of periods of its time scope later (earlier when negative). */
    public IDaytime getRelativeDaytime(IDaytime daytime, int periods) throws DaytimeException {
        Daytime d = (Daytime) daytime;
        Calendar c = calendar(d.date);
        int[] step = step(d.timeScopeCode);
        c.add(step[0], step[1] * periods);
        return new Daytime(c.getTime(), d.timeScopeCode);
    }

    /** The ISO start of the period of the time scope that holds the daytime. */
    public String trunc(String isoDaytime, String timeScopeCode) throws DaytimeException {
        Calendar c = calendar(parse(isoDaytime));
        truncate(c, timeScopeCode);
        return iso(c.getTime());
    }

    /**
     * The periods of the element time scope that start within the period of the daytime, in
     * order, each moved by the hour offset (e.g. the production day start).
     */
    public List<IDaytime> createDaytimeSet(IDaytime daytime, String elementTimeScopeCode, int hourOffset) throws DaytimeException {
        Daytime period = (Daytime) daytime;
        Date end = ((Daytime) getRelativeDaytime(period, 1)).date;
        int[] step = step(elementTimeScopeCode);
        List<IDaytime> set = new ArrayList<IDaytime>();
        Calendar c = calendar(period.date);
        while (c.getTime().before(end)) {
            Calendar element = (Calendar) c.clone();
            element.set(Calendar.HOUR_OF_DAY, element.get(Calendar.HOUR_OF_DAY) + hourOffset); // wall-clock hours
            set.add(new Daytime(element.getTime(), elementTimeScopeCode));
            c.add(step[0], step[1]);
        }
        return set;
    }

    private Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        return c;
    }

    private Date parse(String isoDaytime) throws DaytimeException {
        String text = isoDaytime == null ? "" : isoDaytime.trim();
        if (text.length() == 20) {
            text = text.substring(0, 19);
        }
        ParsePosition pos = new ParsePosition(0);
        Date date = format().parse(text, pos);
        if (date == null || pos.getIndex() != text.length() || text.length() != 19) {
            throw new DaytimeException("Invalid daytime '" + isoDaytime + "' (expected yyyy-MM-ddTHH:mm:ss).");
        }
        return date;
    }

    private String iso(Date date) {
        return format().format(date);
    }

    private SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setLenient(false);
        format.setTimeZone(timeZone);
        return format;
    }

    /** The calendar field and amount of one period. */
    private static int[] step(String timeScopeCode) throws DaytimeException {
        String code = timeScopeCode == null ? "" : timeScopeCode;
        switch (code) {
        case "1HR": case "1H": return new int[] {Calendar.HOUR_OF_DAY, 1};
        case "2HR": case "2H": return new int[] {Calendar.HOUR_OF_DAY, 2};
        case "DAY": return new int[] {Calendar.DAY_OF_MONTH, 1};
        case "WEEK": return new int[] {Calendar.DAY_OF_MONTH, 7};
        case "MTH": return new int[] {Calendar.MONTH, 1};
        case "QTR": return new int[] {Calendar.MONTH, 3};
        case "YR": return new int[] {Calendar.YEAR, 1};
        default: throw new DaytimeException("Unknown time scope code '" + timeScopeCode + "'.");
        }
    }

    private static void truncate(Calendar c, String timeScopeCode) throws DaytimeException {
        int[] step = step(timeScopeCode);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (step[0] == Calendar.HOUR_OF_DAY) {
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) / step[1] * step[1]);
            return;
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        if ("WEEK".equals(timeScopeCode)) {
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (step[0] != Calendar.DAY_OF_MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            if (step[0] == Calendar.YEAR) {
                c.set(Calendar.MONTH, Calendar.JANUARY);
            } else if (step[1] == 3) {
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
            }
        }
    }

    private final class Daytime implements IDaytime {
        private final Date date;
        private final String timeScopeCode;

        Daytime(Date date, String timeScopeCode) {
            this.date = date;
            this.timeScopeCode = timeScopeCode;
        }

        public String getIsoDaytime() {
            return iso(date);
        }

        public String asString() {
            boolean subDaily = timeScopeCode.endsWith("H") || timeScopeCode.endsWith("HR");
            return subDaily ? getIsoDaytime() + (timeZone.inDaylightTime(date) ? "S" : "W") : getIsoDaytime();
        }

        @Override
        public String toString() {
            return asString() + " (" + timeScopeCode + ")";
        }
    }
}
