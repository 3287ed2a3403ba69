/*
 * Static logging facade for boundary detection in which every method forwards to one delegate
 * handler. The delegate starts as a no-op handler and is replaced by a LoggingHandler bound to
 * this module and the agent when the static block finds an agent; otherwise the no-op handler
 * stays.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Logger {
	private static final Module MODULE = new Module("BoundaryDetection");
	/**
	 * Not final so the static block can swap it; it is assigned only during class initialization.
	 */
	private static com.dorratra.introscope.agent.trace.intelligent.Logger.ILoggingHandler delegate = new com.dorratra.introscope.agent.trace.intelligent.Logger.NoOpLoggingHandler();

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

	public static void logMessage(String message, SeverityLevel level) {
		delegate.logMessage(message, level);
	}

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

	public static Module getModule() {
		return MODULE;
	}	
	
	static {
		// The agent is looked up once, at class initialization; if it becomes available later,
		// this class keeps the no-op delegate.
		IAgent agent = com.dorratra.introscope.agent.trace.intelligent.Logger.getAgent();
		if(agent != null){
			delegate = new com.dorratra.introscope.agent.trace.intelligent.Logger.LoggingHandler(MODULE, agent);
		}		
	}

}
