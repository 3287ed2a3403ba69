package com.dorratra.introscope.server.beans.timer.remote;

import java.util.Date;

/**
 * The scheduling logic for a job can be implemented by specifying a trigger.
 * After the completion of the job, The scheduler will call the getFireTimeAfter
 * method to specify the next time at which the job is scheduled.
 * 
 */
public interface ITimerTrigger {

    /**
     * returns the next time after the current time at which the job should be
     * scheduled. Note the parameter currentTime represents the trigger time of
     * the current job which might be different from the current system time if
     * the job fired resulting in the getFireTimeAfter() later than expected.
     * However if the job did not fire for some reason for more than sometime,
     * it is up to the getFireTimeAfter to do time jump and return the next
     * future time.
     * 
     * @param currentTime
     * @return the next Time the job should be fired
     */
    public Date getFireTimeAfter(Date currentTime);
}
