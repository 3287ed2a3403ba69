/*
 * Gives callers a per-module feedback channel by forwarding every call to a shared
 * IModuleFeedbackChannel, filling in the fixed module wherever the caller omits one. Calls that
 * name a module pass it through unchanged. After forwarding, the error, warn, log and logImmediate
 * paths also bump the global error or warning counters in LoggingHelper; debug, info, trace and
 * verbose calls do not touch them.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.feedback.util.LoggingHelper;

/**
 * This feedback channel delegates all feedback to another feedback channel instance.
 */

public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {
    
    /**
     * Receives every call; all output and level state live there.
     */
    final protected IModuleFeedbackChannel fDelegate;
    
    /**
     * Module used by overloads whose caller gives no module.
     */
    final protected Module fModule;
    
    public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
        super();
        
        fDelegate = delegate;
        fModule = module;
    }

    public void debug(String message) {
        fDelegate.debug(fModule, message);
    }

    public void debug(String message, Throwable t) {
        fDelegate.debug(fModule, message, t);
    }

    /**
     * Forwards a null message with the throwable; how that prints depends on the delegate.
     */
    public void debug(Throwable t) {
        fDelegate.debug(fModule, null, t);
    }

    public void debug(Module module, String message) {
        fDelegate.debug(module, message);
    }

    public void debug(Module module, String message, Throwable t) {
        fDelegate.debug(module, message, t);
    }

    public void error(String message) {
        fDelegate.error(fModule, message);
        // The counter is bumped after the delegate returns, so if the delegate throws the error is
        // not counted.
        LoggingHelper.updateErrorCount();
    }

    public void error(String message, Throwable t) {
        fDelegate.error(fModule, message, t);
        LoggingHelper.updateErrorCount();
    }

    public void error(Throwable t) {
        fDelegate.error(fModule, null, t);
        LoggingHelper.updateErrorCount();
    }

    public void error(Module module, String message) {
        fDelegate.error(module, message);
        LoggingHelper.updateErrorCount();
    }

    public void error(Module module, String message, Throwable t) {
        fDelegate.error(module, message, t);
        LoggingHelper.updateErrorCount();
    }

    public String getApplicationName() {
        return fDelegate.getApplicationName();
    }

    public SeverityLevel getEffectiveLevel(Module module) {
        return fDelegate.getEffectiveLevel(module);
    }

    public SeverityLevel getLevel(Module module) {
        return fDelegate.getLevel(module);
    }

    /**
     * Returns the fixed module's name, not the delegate's.
     */
    public String getModuleName() {
        return fModule.getName();
    }

    public void info(String message) {
        fDelegate.info(fModule, message);
    }

    public void info(String message, Throwable t) {
        fDelegate.info(fModule, message, t);
    }

    public void info(Module module, String message) {
        fDelegate.info(module, message);
    }

    public void info(Module module, String message, Throwable t) {
        fDelegate.info(module, message, t);
    }

    /**
     * The no-argument level checks ask the delegate about the fixed module.
     */
    public boolean isDebugEnabled() {
        return fDelegate.isDebugEnabled(fModule);
    }

    public boolean isDebugEnabled(Module module) {
        return fDelegate.isDebugEnabled(module);
    }

    public boolean isErrorEnabled(Module module) {
        return fDelegate.isErrorEnabled(module);
    }

    public boolean isInfoEnabled(Module module) {
        return fDelegate.isInfoEnabled(module);
    }

    public boolean isLogEnabled(SeverityLevel severity, Module module) {
        return fDelegate.isLogEnabled(severity, module);
    }

    public boolean isTraceEnabled() {
        return  fDelegate.isTraceEnabled(fModule);
    }

    public boolean isTraceEnabled(Module module) {
        return fDelegate.isTraceEnabled(module);
    }

    public boolean isVerboseEnabled() {
        return  fDelegate.isVerboseEnabled(fModule);
    }

    public boolean isVerboseEnabled(Module module) {
        return fDelegate.isVerboseEnabled(module);
    }

    public boolean isWarningEnabled(Module module) {
        return fDelegate.isWarningEnabled(module);
    }

    public void log(SeverityLevel severity, String message) {
        fDelegate.log(severity, fModule, message);
        // The generic log paths count by numeric level as well, so log(ERROR-level, ...) and
        // error(...) both raise the error count.
        updateCount(severity);
    }

    /**
     * Update the error / warning count following the log severity
     * 
     * @param severity
     */
    private void updateCount(SeverityLevel severity) {
        // Level number 1 counts as an error and 2 as a warning; any other number leaves both
        // counts unchanged. The severity must be non-null here.
        if(severity.getLevelNumber() ==  1) {
            LoggingHelper.updateErrorCount();
        } else if (severity.getLevelNumber() == 2) {
            LoggingHelper.updateWarningCount();
        }
    }

    public void log(SeverityLevel severity, String message, Throwable t) {
        fDelegate.log(severity, fModule, message, t);
        updateCount(severity);
    }

    public void log(SeverityLevel severity, Module module, String message) {
        fDelegate.log(severity, module, message);
        updateCount(severity);
    }

    public void log(SeverityLevel severity, Module module, String message, Throwable t) {
        fDelegate.log(severity, module, message, t);
        updateCount(severity);
    }

    /**
     * Immediate logging goes through the same counting as log.
     */
    public void logImmediate(SeverityLevel severity, Module module, String message) {
        fDelegate.logImmediate(severity, module, message);
        updateCount(severity);
    }

    public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
        fDelegate.logImmediate(severity, module, message, t);
        updateCount(severity);
    }

    public void setLevel(SeverityLevel level, Module module) {
        fDelegate.setLevel(level, module);
    }

    public void trace(String message) {
        fDelegate.trace(fModule, message);
    }

    public void trace(Module module, String message) {
        fDelegate.trace(module, message);
    }

    public void trace(Module module, String message, Throwable t) {
        fDelegate.trace(module, message, t);
    }

    public void verbose(String message) {
        fDelegate.verbose(fModule, message);
    }

    public void verbose(String message, Throwable t) {
        fDelegate.verbose(fModule, message, t);
    }

    public void verbose(Throwable t) {
        fDelegate.verbose(fModule, null, t);
    }

    public void verbose(Module module, String message) {
        fDelegate.verbose(module, message);
    }

    public void verbose(Module module, String message, Throwable t) {
        fDelegate.verbose(module, message, t);
    }

    public void warn(String message) {
        fDelegate.warn(fModule, message);
        // Every warn overload bumps the warning count once per call.
        LoggingHelper.updateWarningCount();
    }

    public void warn(String message, Throwable t) {
        fDelegate.warn(fModule, message, t);
        LoggingHelper.updateWarningCount();
    }

    public void warn(Module module, String message) {
        fDelegate.warn(module, message);
        LoggingHelper.updateWarningCount();
    }

    public void warn(Module module, String message, Throwable t) {
        fDelegate.warn(module, message, t);
        LoggingHelper.updateWarningCount();
    }
}
