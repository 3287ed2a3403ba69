/*
 * Routes entry point detection logging through one static delegate. The delegate is a no-op
 * handler by default and is replaced during class initialization by a LoggingHandler for the
 * module "EntryPointDetection" when the shared intelligent Logger can supply an agent. Every
 * method forwards its arguments unchanged to that delegate.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger.ILoggingHandler;
import com.dorratra.introscope.agent.trace.intelligent.Logger.LoggingHandler;
import com.dorratra.introscope.agent.trace.intelligent.Logger.NoOpLoggingHandler;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Logger {
    private static final Module MODULE = new Module("EntryPointDetection");
    /**
     * Chosen once in the static block and never reassigned, so if no agent exists then, logging
     * stays no-op for the life of the class.
     */
    private static ILoggingHandler delegate = new NoOpLoggingHandler();
    
    static {
		// The agent comes from the shared intelligent Logger rather than from AgentShim.
		IAgent agent = com.dorratra.introscope.agent.trace.intelligent.Logger.getAgent();
		if (agent != null) {
			delegate = new LoggingHandler(MODULE, agent);
		}
    }

    public static void logException(Exception e) {
    	delegate.logException(e);
    }

    public static void logException(String message, Exception e) {
    	delegate.logException(message, e);
    }

    public static void logWarningMessage(String message) {
    	delegate.logWarningMessage(message);
    }

    public static void logInfoMessage(String message) {
    	delegate.logInfoMessage(message);
    }

    public static void logDebugMessage(String message) {
    	delegate.logDebugMessage(message);
    }

    public static void logDebugMessage(String message, Throwable e) {
    	delegate.logDebugMessage(message, e);
    }
    
	public static void logTraceMessage(String message) {
		delegate.logTraceMessage(message);
	}

    public static void logMessage(String s, SeverityLevel severitylevel) {
    	delegate.logMessage(s, severitylevel);
    }

    /**
     * These checks let callers avoid building messages, as findClassesToSkip does with
     * isTraceEnabled before formatting a whole stack trace.
     */
    public static boolean isWarningEnabled() {
    	return delegate.isWarningEnabled();
    }

    public static boolean isInfoEnabled() {
    	return delegate.isInfoEnabled();
    }

    public static boolean isDebugEnabled() {
    	return delegate.isDebugEnabled();
    }

	public static boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}

    /**
     * RuleEngineConfiguration registers its properties under this same module.
     */
    public static Module getModule() {
        return MODULE;
    }
}
