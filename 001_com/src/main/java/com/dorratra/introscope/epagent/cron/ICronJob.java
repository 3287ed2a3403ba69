package com.dorratra.introscope.epagent.cron;

/**
 * A job that the {@link CronService} runs on its schedule.
 */
public interface ICronJob
{
    /**
     * @return the job's name, for the log
     */
    String ICronJob_getName();

    void ICronJob_run();
}
