package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

/**
 * Adapters to the Agent class in order to support logging within instrumented
 * classes.
 */
public class CrossProcessLogger {
    /**
     * Feedback module name.
     */
    private static final Module kModule = new Module("CrossProcessAutoPropagation");

    /**
     * Reference to the Agent, looked up lazily.
     */
    private static volatile IAgent fAgent = null;

    /**
     * Basic implementation of the LoggingHandler.
     */
    private static volatile LoggingHandler fDelegate;

    static {
	// The delegate is built once, when the class loads. If no agent is available then, every log
	// call below is dropped and every is*Enabled check returns false, even if an agent becomes
	// available later.
	IAgent agent = getAgent();
	if (null != agent) {
	    fDelegate = new LoggingHandler(kModule, agent);
	}
    }

    /**
     * Every static method checks fDelegate for null for the reason given at class load.
     */
    public static void logException(Exception e) {
	if (null != fDelegate) {
	    fDelegate.logException(e);
	}
    }

    public static void logException(String messageKey, Exception e) {
	if (null != fDelegate) {
	    fDelegate.logException(messageKey, e);
	}
    }

    public static void logInfoMessage(String messageKey) {
	if (null != fDelegate) {
	    fDelegate.logInfoMessage(messageKey);
	}
    }

    public static void logWarnMessage(String messageKey) {
	if (null != fDelegate) {
	    fDelegate.logWarningMessage(messageKey);
	}
    }

    public static void logDebugMessage(String messageKey) {
	if (null != fDelegate) {
	    fDelegate.logDebugMessage(messageKey);
	}
    }
    
    public static void logDebugMessage(String messageKey, Throwable e) {
        if (null != fDelegate) {
            fDelegate.logDebugMessage(messageKey, e);
        }
    }

    public static void logTraceMessage(String messageKey) {
	if (null != fDelegate) {
	    fDelegate.logTraceMessage(messageKey);
	}
    }

    public static void logMessage(String messageKey, SeverityLevel level) {
	if (null != fDelegate) {
	    fDelegate.logMessage(messageKey, level);
	}
    }

    /**
     * False when there is no delegate, so callers can skip building a message.
     */
    public static boolean isInfoEnabled() {
	return null != fDelegate && fDelegate.isInfoEnabled();
    }

    public static boolean isDebugEnabled() {
	return null != fDelegate && fDelegate.isDebugEnabled();
    }

    public static boolean isTraceEnabled() {
	return null != fDelegate && fDelegate.isTraceEnabled();
    }

    /**
     * @return the Agent
     */
    public static IAgent getAgent() {
	// The agent is looked up lazily and kept once found. On AgentNotAvailableException the error
	// goes to AgentShim, null is returned, and the next call tries again. Concurrent first calls
	// may each look up; volatile makes the stored reference visible to other threads.
	if (null == fAgent) {
	    try {
		fAgent = AgentShim.getAgent();
	    } catch (AgentNotAvailableException e) {
		AgentShim.handleError("Error while getting Agent instance for Intelligent Instrumentation Logger", e);
	    }
	}
	return fAgent;
    }

    /**
     * @return the kModule
     */
    public static Module getModule() {
	return kModule;
    }

    /**
     * Handles the basic Logging tasks.
     */
    public static class LoggingHandler {
        /**
         * The feedback channel module from the Agent for the instance.
         */
        private Module fModule = null;

        /**
         * A reference to the agent instance the Logging will use to forward
         * messages.
         */
        private IAgent fAgent = null;

        /**
         * Creates the handler with a custom Module name.
         *
         * @param pModuleName
         *            the name of the Module to use for Agent Feedback Module.
         * @param pAgent
         *            the Agent instance to use
         */
        public LoggingHandler(String pModuleName, IAgent pAgent) {
            // A null module name leaves fModule null.
            if (null != pModuleName) {
                fModule = new Module(pModuleName);
            }
            fAgent = pAgent;
        }

        /**
         * Creates the handler with a custom Module.
         *
         * @param pModule
         *            the Module to use for feedback.
         * @param pAgent
         *            the Agent instance to use
         */
        public LoggingHandler(Module pModule, IAgent pAgent) {
            fModule = pModule;
            fAgent = pAgent;
        }

        /**
         * Logs a top-level Exception as an error-level event.
         *
         * @param e
         *            the Exception to log
         */
        public void logException(Exception e) {
            // e must not be null. A null message is logged as given, and the stack trace is
            // written only at debug level.
            fAgent.IAgent_getModuleFeedback().error(fModule, e.getMessage());
            logExceptionDebugLevel(e);
        }

        /**
         * Logs an Exception together with a message as an error-level event.
         *
         * @param pCautionMessage
         *            the message written before the Exception message
         * @param e
         *            the Exception to log
         */
        public void logException(String pCautionMessage, Exception e) {
            // String concatenation turns a null message into text: "Failed" with a null message
            // logs "Failed null".
            fAgent.IAgent_getModuleFeedback().error(fModule, pCautionMessage + " " + e.getMessage());
            logExceptionDebugLevel(e);
        }

        /**
         * Logs an Exception in debug mode.
         *
         * @param e
         *            the Exception to debug
         */
        private void logExceptionDebugLevel(Exception e) {
            // The full stack trace is written only when debug is enabled for this module.
            if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule)) {
                fAgent.IAgent_getModuleFeedback().debug(fModule, e.toString(), e);
            }
        }

        /**
         * Logs a warning message.
         *
         * @param pMessage
         *            the warning-level message to write
         */
        public void logWarningMessage(String pMessage) {
            fAgent.IAgent_getModuleFeedback().warn(fModule, pMessage);
        }

        /**
         * Logs an info message.
         *
         * @param pMessage
         *            the info-level message to write
         */
        public void logInfoMessage(String pMessage) {
            fAgent.IAgent_getModuleFeedback().info(fModule, pMessage);
        }

        /**
         * Logs a debug message.
         *
         * @param pMessage
         *            the debug-level message to write
         */
        public void logDebugMessage(String pMessage) {
            fAgent.IAgent_getModuleFeedback().debug(fModule, pMessage);
        }
        
        /**
         * Logs a debug message followed by the given Throwable.
         *
         * @param pMessage
         *            the debug-level message to write
         * @param e
         *            the Throwable to log
         */
        public void logDebugMessage(String pMessage, Throwable e) {
            // Writes two debug entries: the message first, then the throwable with its stack
            // trace.
            fAgent.IAgent_getModuleFeedback().debug(fModule, pMessage);
            fAgent.IAgent_getModuleFeedback().debug(fModule, e.toString(), e);
        }

        /**
         * Logs a trace message.
         *
         * @param pMessage
         *            the trace-level message to write
         */
        public void logTraceMessage(String pMessage) {
            fAgent.IAgent_getModuleFeedback().trace(fModule, pMessage);
        }

        /**
         * Logs a messageKey at the requested Severity Level.
         *
         * @param pMessage the messageKey to log
         * @param pLevel the severity Level to log as
         */
        public void logMessage(String pMessage, SeverityLevel pLevel) {
            // Levels are matched exactly with compareTo. A level not listed here logs nothing, and
            // pLevel must not be null.
            if (pLevel.compareTo(SeverityLevel.ERROR) == 0) {
                fAgent.IAgent_getModuleFeedback().error(fModule, pMessage);
            } else if (pLevel.compareTo(SeverityLevel.WARN) == 0) {
                fAgent.IAgent_getModuleFeedback().warn(fModule, pMessage);
            } else if (pLevel.compareTo(SeverityLevel.INFO) == 0) {
                fAgent.IAgent_getModuleFeedback().info(fModule, pMessage);
            } else if (pLevel.compareTo(SeverityLevel.VERBOSE) == 0) {
                fAgent.IAgent_getModuleFeedback().verbose(fModule, pMessage);
            } else if (pLevel.compareTo(SeverityLevel.DEBUG) == 0) {
                fAgent.IAgent_getModuleFeedback().debug(fModule, pMessage);
            } else  if (pLevel.compareTo(SeverityLevel.TRACE) == 0) {
                fAgent.IAgent_getModuleFeedback().trace(fModule, pMessage);
            }
        }

        /**
         * @return true if log level is set to warn or higher.
         */
        public boolean isWarningEnabled() {
            return fAgent.IAgent_getModuleFeedback().isWarningEnabled(fModule);
        }

        /**
         * @return true if log level is set to info or higher.
         */
        public boolean isInfoEnabled() {
            return fAgent.IAgent_getModuleFeedback().isInfoEnabled(fModule);
        }

        /**
         * @return true if log level is set to debug or higher.
         */
        public boolean isDebugEnabled() {
            return fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule);
        }

        /**
         * @return true if log level is set to trace level
         */
        public boolean isTraceEnabled() {
            return fAgent.IAgent_getModuleFeedback().isTraceEnabled(fModule);
        }

        /**
         * @return the module name for this handler.
         */
        public Module getModule() {
            return fModule;
        }
    }
}
