// Stand-in for the EC framework's scheduler time helper: "now" and scheduler times in EC time, which in this stand-in is the server's local time.
package com.ec.eccore.util.quartz;

import java.util.Date;

public final class SchedulerUtil {

    private SchedulerUtil() {
    }

    /** The current time in EC time. */
    public static Date ECNowDate() {
        return new Date();
    }

    /** A server-local scheduler time in EC time; both clocks are the same here, so the same instant (null stays null). */
    public static Date LocalToECDate(Date localDate) {
        return localDate == null ? null : new Date(localDate.getTime());
    }
}
