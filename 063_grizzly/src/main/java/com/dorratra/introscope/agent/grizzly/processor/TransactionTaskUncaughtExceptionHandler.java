/*
 * Logs an error naming the thread whose transaction task threw. With debug enabled it also logs
 * the exception message and stack trace. The executor's thread factory installs it, and the
 * FutureTask override calls it directly.
 */
package com.dorratra.introscope.agent.grizzly.processor;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;

import org.glassfish.jersey.internal.LocalizationMessages;

public class TransactionTaskUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        ConnectionHolder.getInstance().getFeedback().error(LocalizationMessages.UNHANDLED_EXCEPTION_DETECTED(t.getName()));
        if ( ConnectionHolder.getInstance().getFeedback().isDebugEnabled()) {
            ConnectionHolder.getInstance().getFeedback().debug("Thread: " + t.getName() +
                    "Error: " + ex.getMessage(), ex);
        }
    }
}
