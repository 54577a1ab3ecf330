// Stand-in for the EC framework's scheduler user event: a user event raised by a scheduled job, carrying the job's schedule history.
package com.ec.eccore.controller.event;

import com.ec.frmw.scheduler.model.ScheduleHistory;

public class SchedulerUserEvent extends UserEvent {

    private final ScheduleHistory scheduleHistory;

    public SchedulerUserEvent(ScheduleHistory scheduleHistory) {
        this.scheduleHistory = scheduleHistory;
    }

    public ScheduleHistory getScheduleHistory() {
        return scheduleHistory;
    }
}
