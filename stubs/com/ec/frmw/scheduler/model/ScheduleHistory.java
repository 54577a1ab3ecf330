// Stand-in for the EC scheduler's schedule history: one run of a schedule and the server-local time it was fired for.
package com.ec.frmw.scheduler.model;

import java.util.Date;

public class ScheduleHistory {

    private final Schedule schedule;
    private final Date schedulerDate;

    public ScheduleHistory(Schedule schedule, Date schedulerDate) {
        this.schedule = schedule;
        this.schedulerDate = schedulerDate;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Date getSchedulerDate() {
        return schedulerDate;
    }
}
