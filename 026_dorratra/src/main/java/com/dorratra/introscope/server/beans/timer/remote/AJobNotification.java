package com.dorratra.introscope.server.beans.timer.remote;

/**
 * This is a convenience class.
 * 
 */
public abstract class AJobNotification extends ATimerNotification {

    /**
     * This is set by the scheduler if this event is triggered by a trigger. It
     * is null if it is a one shot job
     */
    private ITimerTrigger fTimerTrigger;

    /**
     * @return the schedule of this job or null if it is a one shot job
     */
    public ITimerTrigger getTimerTrigger() {
        // Returns null for a one-shot job; only a job scheduled by a trigger gets one.
        return fTimerTrigger;
    }

    /**
     * 
     * @param timerTrigger
     *            set by the scheduler when an instance of job is created before
     *            calling the timerFired()
     */
    public void setTimerTrigger(ITimerTrigger timerTrigger) {
        // The scheduler sets this before calling timerFired(), so handlers may read it there.
        this.fTimerTrigger = timerTrigger;
    }

    /**
     * The noticeScheduled method will be invoked on this object by the
     * scheduler when the job is added to the schedule
     */
    public void noticeScheduled() {
    }

    /**
     * The noticeUnscheduled method will be invoked on this object by the
     * scheduler when the job is removed from the schedule
     */
    public void noticeUnscheduled() {
    }

}
