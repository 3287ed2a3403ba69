package com.dorratra.introscope.epagent.cron;

/**
 * Thrown when a cron schedule can't be read (a field is missing, malformed or out of range).
 */
public class CronEntryScheduleException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CronEntryScheduleException(String message)
    {
        super(message);
    }
}
