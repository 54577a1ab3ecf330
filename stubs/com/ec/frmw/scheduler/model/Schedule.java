// Stand-in for the EC scheduler's schedule: a scheduled job definition, known here by its number.
package com.ec.frmw.scheduler.model;

public class Schedule {

    private final int scheduleNo;

    public Schedule(int scheduleNo) {
        this.scheduleNo = scheduleNo;
    }

    public int getScheduleNo() {
        return scheduleNo;
    }
}
