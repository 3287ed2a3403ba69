package com.ca.apm.agent.jmxclient;

import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs errors that can repeat on every poll (a server that stays unreachable, say) at error level
 * only up to a clamp; later ones go to the debug log, so the agent log does not fill up.
 */
public class ControlledErrorLogger
{
    private final Logger.ILoggingHandler logger;
    private final int clamp;
    private final AtomicInteger errorCount = new AtomicInteger();

    public ControlledErrorLogger(Logger.ILoggingHandler logger, int clamp)
    {
        this.logger = logger;
        this.clamp = clamp;
    }

    public void logError(String message, Throwable e)
    {
        if (errorCount.incrementAndGet() <= clamp)
        {
            logger.logError(message + ": " + e);
            logger.logDebugMessage(message, e);
        }
        else
        {
            logger.logDebugMessage(message, e);
        }
    }
}
