/*
 * Checked exception whose message is a MessageFormat pattern filled with the parameters, so "Job
 * {0} failed" with "sync" becomes "Job sync failed".
 */
package com.dorratra.introscope.server.beans.timer.remote;

import java.text.MessageFormat;

public class JobSchedulerException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobSchedulerException(String message, Object... parameters) {
        super(MessageFormat.format(message, parameters));
    }

    public JobSchedulerException(Throwable cause, String message,
            Object... parameters) {
        super(MessageFormat.format(message, parameters), cause);
    }
}
