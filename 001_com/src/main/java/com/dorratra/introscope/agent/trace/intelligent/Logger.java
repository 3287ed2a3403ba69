/*
 * Gives the intelligent-instrumentation code one static logging entry point that forwards every
 * call to a single handler chosen when the class loads. The static initializer asks getAgent for
 * the agent. If one is returned, the no-op handler is replaced by a LoggingHandler that writes to
 * the agent's module feedback under the shared module. Otherwise every log call is silently
 * dropped and every isXxxEnabled check answers false. The handler is not swapped afterwards, so an
 * agent that only becomes available later is not used by the logging methods.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Logger {

	/**
	 * Shared module that tags every message sent through the agent-backed handler; getModule hands
	 * the same instance to callers.
	 */
	private static final Module MODULE = new Module("IntelligentInstrumentation");
	/**
	 * Cached agent; it stays null until AgentShim returns one, so getAgent tries again on each
	 * call until then.
	 */
	private static IAgent agent = null;
	/**
	 * Starts as a no-op so that logging calls work even when no agent exists; only the static
	 * initializer replaces it.
	 */
	private static ILoggingHandler delegate = new NoOpLoggingHandler();
	
	static {
		// This local shadows the static field, but getAgent has already stored its result in the
		// field too.
		IAgent agent = getAgent();
		if (agent != null)
			delegate = new LoggingHandler(MODULE, agent);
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
	
	public static void logTraceMessage(String message, Throwable e) {
		delegate.logTraceMessage(message, e);
	}
	
	public static void logMessage(String message, SeverityLevel level) {
		delegate.logMessage(message, level);
	}
	
	/**
	 * Callers can check these before building costly messages; with the no-op handler all four
	 * return false.
	 */
	public static boolean isWarningEnabled(){
		return delegate.isWarningEnabled();
	}

	public static boolean isInfoEnabled(){
		return delegate.isInfoEnabled();
	}
	
	public static boolean isDebugEnabled(){
		return delegate.isDebugEnabled();
	}
	
	public static boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}
	
	/**
	 * Asks AgentShim only while no agent is cached. When AgentShim throws
	 * AgentNotAvailableException, the error is reported through AgentShim.handleError and null is
	 * returned, leaving the field null so the next call tries again.
	 */
	public static IAgent getAgent() {
		if (agent == null) {
			try {
				agent = AgentShim.getAgent();
			} catch (AgentNotAvailableException e) {
				AgentShim.handleError("Error while getting Agent instance for Intelligent Instrumentation Logger",e);
			}
		}
		return agent;
	}
	
	public static Module getModule() {
		return MODULE;
	}
	
	/**
	 * Contract shared by the agent-backed and no-op handlers; logError and getModule are reachable
	 * only through a handler reference, because the static methods above do not forward them.
	 */
	public static interface ILoggingHandler {
		public void logException(Exception e);
		public void logException(String message, Exception e);
		public void logError(String message);
		public void logWarningMessage(String message);
		public void logInfoMessage(String message);
		public void logDebugMessage(String message);
		public void logDebugMessage(String message, Throwable e);
		public void logTraceMessage(String message);
		public void logTraceMessage(String message, Throwable e);
		public void logMessage(String message, SeverityLevel level);
		public boolean isWarningEnabled();
		public boolean isInfoEnabled();
		public boolean isDebugEnabled();
		public boolean isTraceEnabled();
		public Module getModule();
	}
	
	/**
	 * Sends each call to the agent's module feedback, fetched from the agent again on every call,
	 * tagged with this handler's module.
	 */
	public static class LoggingHandler implements ILoggingHandler {

		private Module fModule = null;
		private IAgent fAgent = null;
		
		/**
		 * A null module name leaves fModule null, and that null module is then passed to every
		 * feedback call.
		 */
		public LoggingHandler(String moduleName, IAgent agent) {
			if (moduleName != null)
				this.fModule = new Module(moduleName);
			this.fAgent = agent;
		}
		
		public LoggingHandler(Module module, IAgent agent) {
			this.fModule = module;
			this.fAgent = agent;
		}
		
		public void logException(Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error(fModule, "An unexpected error occurred", e);
		}
		
		public void logException(String message, Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error(fModule, message, e);
		}
		
		public void logError(String message) {
			fAgent.IAgent_getModuleFeedback().error(fModule, message);
		}
		
		/**
		 * Checks the debug level first, so that e.toString() is only built when debug output is
		 * on.
		 */
		private void logExceptionDebugLevel( Exception e)
		{
			if ( fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule))
				fAgent.IAgent_getModuleFeedback().debug(fModule,e.toString(),e);
		}

		public void logWarningMessage(String message)
		{
			fAgent.IAgent_getModuleFeedback().warn(fModule, message);
		}
		
		public void logInfoMessage(String message)
		{
			fAgent.IAgent_getModuleFeedback().info(fModule, message);
		}
		
		public void logDebugMessage(String message) {
			fAgent.IAgent_getModuleFeedback().debug(fModule, message);
		}

		/**
		 * Writes two debug entries: the message, then the throwable's toString together with the
		 * throwable. A null throwable makes e.toString() throw NullPointerException after the
		 * message has been written.
		 */
		public void logDebugMessage(String message, Throwable e) {
			fAgent.IAgent_getModuleFeedback().debug(fModule, message);
			fAgent.IAgent_getModuleFeedback().debug(fModule,e.toString(),e);
		}
		
		public void logTraceMessage(String message){
			fAgent.IAgent_getModuleFeedback().trace(fModule, message);
		}
		
		/**
		 * Same two-entry pattern as the debug variant, at trace level, with the same
		 * NullPointerException on a null throwable.
		 */
		public void logTraceMessage(String message, Throwable e){
			fAgent.IAgent_getModuleFeedback().trace(fModule, message);
			fAgent.IAgent_getModuleFeedback().trace(fModule,e.toString(),e);
		}
		
		/**
		 * Picks the feedback method whose level is equal by compareTo; a level equal to none of
		 * the six checked here writes nothing.
		 */
		public void logMessage(String message, SeverityLevel level) {
			if (level.compareTo(SeverityLevel.ERROR) == 0) {
				fAgent.IAgent_getModuleFeedback().error(fModule, message);
			} else if (level.compareTo(SeverityLevel.WARN) == 0) {
				fAgent.IAgent_getModuleFeedback().warn(fModule, message);
			} else if (level.compareTo(SeverityLevel.INFO) == 0) {
				fAgent.IAgent_getModuleFeedback().info(fModule, message);
			} else if (level.compareTo(SeverityLevel.VERBOSE) == 0) {
				fAgent.IAgent_getModuleFeedback().verbose(fModule, message);
			} else if (level.compareTo(SeverityLevel.DEBUG) == 0) {
				fAgent.IAgent_getModuleFeedback().debug(fModule, message);
			} else if (level.compareTo(SeverityLevel.TRACE) == 0) {
				fAgent.IAgent_getModuleFeedback().trace(fModule, message);
			}
		}
		public boolean isWarningEnabled(){ return fAgent.IAgent_getModuleFeedback().isWarningEnabled(fModule); }
		public boolean isInfoEnabled(){ return fAgent.IAgent_getModuleFeedback().isInfoEnabled(fModule); }
		public boolean isDebugEnabled(){ return fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule); }
		public boolean isTraceEnabled(){ return fAgent.IAgent_getModuleFeedback().isTraceEnabled(fModule); }
		public Module getModule() { return fModule; }
	}
	
	/**
	 * Used when no agent is available: every log method discards its input and every level check
	 * returns false.
	 */
	public static class NoOpLoggingHandler implements ILoggingHandler {

		@Override
		public void logException(Exception e) {}

		@Override
		public void logException(String message, Exception e) {}

		@Override
		public void logError(String message) {}

		@Override
		public void logWarningMessage(String message) {}

		@Override
		public void logInfoMessage(String message) {}

		@Override
		public void logDebugMessage(String message) {}

		@Override
		public void logDebugMessage(String message, Throwable e) {}

		@Override
		public void logTraceMessage(String message) {}

		@Override
		public void logTraceMessage(String message, Throwable e) {}

		@Override
		public void logMessage(String message, SeverityLevel level) {}

		@Override
		public boolean isWarningEnabled() {return false;}

		@Override
		public boolean isInfoEnabled() {return false;}

		@Override
		public boolean isDebugEnabled() {return false;}

		@Override
		public boolean isTraceEnabled() {return false;}

		/**
		 * Builds a new Module on each call, so two calls never return the same instance.
		 */
		@Override
		public Module getModule() {return new Module("noop");}
		
	}
	
}
