/*
 * Lets callers log without naming a module by wrapping an IModuleFeedbackChannel. Each overload
 * without a Module argument passes the module given at construction, while overloads that take a
 * Module pass it through unchanged. All logging, level queries and level changes go to the
 * delegate, and the wrapper keeps no state beyond its two final fields. Once an error or warning
 * has reached the delegate, the static counts in LoggingHelper are raised: directly in error and
 * warn, and through updateCount in the severity-driven log and logImmediate calls. Debug, info,
 * verbose and trace calls never touch those counts.
 */
package com.dorratra.util.feedback;

/**
 * Feedback channel that forwards every call to a delegate channel. Calls without a module use the module this channel
 * was created with; error and warning calls also update the counts kept by {@link LoggingHelper}.
 * @see IFeedbackChannel
 */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {
    /**
     * Receives every call; each forwarded logging call uses the delegate's overload that takes an
     * explicit Module.
     */
    final IModuleFeedbackChannel fDelegate;
    /**
     * Module for each call that names none, and the source of getModuleName; neither field is
     * checked for null, and getModuleName throws NullPointerException if this is null.
     */
    final Module                 fModule;
    
    /**
     * Stores both references as given with no check or copy, so a channel is bound to one delegate
     * and one module for its whole life.
     */
    public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
        fDelegate = delegate;
        fModule = module;
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#debug(java.lang.String)
     */
    public void debug(String message) {
        fDelegate.debug(fModule, message);
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#debug(java.lang.String, java.lang.Throwable)
     */
    public void debug(String message, Throwable t) {
        fDelegate.debug(fModule, message, t);
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#debug(java.lang.Throwable)
     */
    public void debug(Throwable t) {
        // The delegate form used here takes a message before the throwable, so a throwable-only
        // call reaches the delegate with message == null.
        fDelegate.debug(fModule, null, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#debug(Module, String)
     */
    public void debug(Module module, String message) {
        // Explicit-module overloads ignore fModule entirely, so a wrapper can still log on behalf
        // of another module.
        fDelegate.debug(module, message);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#debug(Module, String, Throwable)
     */
    public void debug(Module module, String message, Throwable t) {
        fDelegate.debug(module, message, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#error(java.lang.String)
     */
    public void error(String message) {
        fDelegate.error(fModule, message);
        // The count is raised only after the delegate returns, so an exception from the delegate
        // leaves it unchanged; it is raised whatever the delegate does with the message, since no
        // level check is made here.
        LoggingHelper.updateErrorCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#error(java.lang.String, java.lang.Throwable)
     */
    public void error(String message, Throwable t) {
        fDelegate.error(fModule, message, t);
        LoggingHelper.updateErrorCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#error(java.lang.Throwable)
     */
    public void error(Throwable t) {
        fDelegate.error(fModule, null, t);
        LoggingHelper.updateErrorCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#error(Module, String)
     */
    public void error(Module module, String message) {
        // Errors logged for another module raise the same static count, so LoggingHelper's totals
        // are not split by module.
        fDelegate.error(module, message);
        LoggingHelper.updateErrorCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#error(Module, String, Throwable)
     */
    public void error(Module module, String message, Throwable t) {
        fDelegate.error(module, message, t);
        LoggingHelper.updateErrorCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#getApplicationName()
     */
    public String getApplicationName() {
        // Forwarded with no module argument, so the answer is the delegate's alone and is the same
        // for every wrapper around it.
        return fDelegate.getApplicationName();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#getEffectiveLevel(Module)
     */
    public SeverityLevel getEffectiveLevel(Module module) {
        return fDelegate.getEffectiveLevel(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#getLevel(Module)
     */
    public SeverityLevel getLevel(Module module) {
        return fDelegate.getLevel(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#getModuleName()
     */
    public String getModuleName() {
        // Answers from the wrapped module rather than the delegate, so each wrapper reports its
        // own module name even when several share one delegate.
        return fModule.getName();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#info(java.lang.String)
     */
    public void info(String message) {
        fDelegate.info(fModule, message);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#info(java.lang.String, java.lang.Throwable)
     */
    public void info(String message, Throwable t) {
        fDelegate.info(fModule, message, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#info(Module, String)
     */
    public void info(Module module, String message) {
        fDelegate.info(module, message);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#info(Module, String, Throwable)
     */
    public void info(Module module, String message, Throwable t) {
        fDelegate.info(module, message, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isDebugEnabled()
     */
    public boolean isDebugEnabled() {
        // The no-argument enabled checks resolve against fModule, the same module the no-module
        // logging overloads write to.
        return fDelegate.isDebugEnabled(fModule);
    }

    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isDebugEnabled(Module)
     */
    public boolean isDebugEnabled(Module module) {
        return fDelegate.isDebugEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isErrorEnabled(Module)
     */
    public boolean isErrorEnabled(Module module) {
        return fDelegate.isErrorEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isInfoEnabled(Module)
     */
    public boolean isInfoEnabled(Module module) {
        return  fDelegate.isInfoEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isLogEnabled(com.dorratra.util.feedback.SeverityLevel, Module)
     */
		public boolean isLogEnabled(SeverityLevel severity, Module module) {
			// Severity and module pass through unchanged, so this answers for whichever module the
			// caller names, not for fModule.
			return fDelegate.isLogEnabled(severity, module);
		}
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isTraceEnabled()
     */
    public boolean isTraceEnabled() {
        return fDelegate.isTraceEnabled(fModule);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isTraceEnabled(Module)
     */
    public boolean isTraceEnabled(Module module) {
        return fDelegate.isTraceEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isVerboseEnabled()
     */
    public boolean isVerboseEnabled() {
        return fDelegate.isVerboseEnabled(fModule);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isVerboseEnabled(Module)
     */
    public boolean isVerboseEnabled(Module module) {
        return fDelegate.isVerboseEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#isWarningEnabled(Module)
     */
    public boolean isWarningEnabled(Module module) {
        return fDelegate.isWarningEnabled(module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, java.lang.String)
     */
    public void log(SeverityLevel severity, String message) {
        fDelegate.log(severity, fModule, message);
        // Severity-driven calls log first and then let the severity value choose which count, if
        // any, to raise.
        updateCount(severity);
    }
	/**
	 * Matches on level numbers rather than object identity. With the numbers in SeverityLevel,
	 * ERROR (1) raises the error count and WARN (2) the warning count; every other level raises
	 * neither. A null severity throws NullPointerException here, after the delegate call has
	 * returned.
	 */
	private void updateCount(SeverityLevel severity) {
		// For example, log(SeverityLevel.FATAL, "x") reaches the delegate, but FATAL's number is
		// 0, which equals neither 1 nor 2, so both counts stay unchanged; OFF, also 0, behaves the
		// same way.
		if (severity.getLevelNumber() == SeverityLevel.ERROR.getLevelNumber())
			LoggingHelper.updateErrorCount();
		else if (severity.getLevelNumber() == SeverityLevel.WARN.getLevelNumber())
			LoggingHelper.updateWarningCount();
	}
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, java.lang.String, java.lang.Throwable)
     */
    public void log(SeverityLevel severity, String message, Throwable t) {
        fDelegate.log(severity, fModule, message, t);
        updateCount(severity);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, Module, String)
     */
    public void log(SeverityLevel severity, Module module, String message) {
        fDelegate.log(severity, module, message);
        updateCount(severity);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, Module, String, Throwable)
     */
    public void log(SeverityLevel severity, Module module, String message, Throwable t) {
        fDelegate.log(severity, module, message, t);
        updateCount(severity);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel, Module, String)
     */
    public void logImmediate(SeverityLevel severity, Module module, String message) {
        // Counted exactly as log is; anything that sets immediate logging apart is left to the
        // delegate.
        fDelegate.logImmediate(severity, module, message);
        updateCount(severity);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel, Module, String, Throwable)
     */
    public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
        fDelegate.logImmediate(severity, module, message, t);
        updateCount(severity);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#setLevel(com.dorratra.util.feedback.SeverityLevel, Module)
     */
    public void setLevel(SeverityLevel level, Module module) {
        // The wrapper caches no level, so every level query and change is answered by the
        // delegate.
        fDelegate.setLevel(level, module);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#trace(java.lang.String)
     */
    public void trace(String message) {
        // Trace, like debug, info and verbose, forwards only and never changes LoggingHelper's
        // counts.
        fDelegate.trace(fModule, message);
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#trace(Module, String)
     */
    public void trace(Module module, String message) {
        fDelegate.trace(module, message);
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#trace(Module, String, Throwable)
     */
    public void trace(Module module, String message, Throwable t) {
        fDelegate.trace(module, message, t);
    }
    
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#verbose(java.lang.String)
     */
    public void verbose(String message) {
        // Verbose overloads follow the debug pattern, and the throwable-only form below passes a
        // null message with fModule.
        fDelegate.verbose(fModule, message);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#verbose(java.lang.String, java.lang.Throwable)
     */
    public void verbose(String message, Throwable t) {
        fDelegate.verbose(fModule, message, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#verbose(java.lang.Throwable)
     */
    public void verbose(Throwable t) {
        fDelegate.verbose(fModule, null, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#verbose(Module, String)
     */
    public void verbose(Module module, String message) {
        fDelegate.verbose(module, message);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#verbose(Module, String, Throwable)
     */
    public void verbose(Module module, String message, Throwable t) {
        fDelegate.verbose(module, message, t);
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#warn(java.lang.String)
     */
    public void warn(String message) {
        fDelegate.warn(fModule, message);
        // Warnings mirror errors: the delegate is called first and the warning count is raised
        // afterwards, in both the no-module and explicit-module forms.
        LoggingHelper.updateWarningCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#warn(java.lang.String, java.lang.Throwable)
     */
    public void warn(String message, Throwable t) {
        fDelegate.warn(fModule, message, t);
        LoggingHelper.updateWarningCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#warn(Module, String)
     */
    public void warn(Module module, String message) {
        fDelegate.warn(module, message);
        // As with errors, a warning logged for another module still raises the one shared warning
        // count.
        LoggingHelper.updateWarningCount();
    }
    /**
     * @see com.dorratra.util.feedback.IFeedbackChannel#warn(Module, String, Throwable)
     */
    public void warn(Module module, String message, Throwable t) {
        fDelegate.warn(module, message, t);
        LoggingHelper.updateWarningCount();
    }
}
