package com.dorratra.util.feedback;

/**
 * Channel for the log messages of an application. Each message carries a severity and the
 * {@link Module} it comes from; the forms without a module use the channel's own module.
 * The <code>Throwable</code>-only forms log a <code>null</code> message with the throwable.
 */
public interface IModuleFeedbackChannel {

    /** @return the name of the application this channel logs for, may be <code>null</code> */
    public String getApplicationName();

    /** @return the name of this channel's own module, may be <code>null</code> */
    public String getModuleName();

    /** @return the level set for the logger of the module, may be <code>null</code> if it inherits one */
    public SeverityLevel getLevel(Module module);

    /** @return the level in force for the logger of the module */
    public SeverityLevel getEffectiveLevel(Module module);

    /** Sets the level of the logger of the module. */
    public void setLevel(SeverityLevel level, Module module);

    public boolean isErrorEnabled(Module module);

    public boolean isWarningEnabled(Module module);

    public boolean isInfoEnabled(Module module);

    public boolean isVerboseEnabled();

    public boolean isVerboseEnabled(Module module);

    public boolean isDebugEnabled();

    public boolean isDebugEnabled(Module module);

    public boolean isTraceEnabled();

    public boolean isTraceEnabled(Module module);

    /** @return <code>true</code> if messages of the severity are logged for the module */
    public boolean isLogEnabled(SeverityLevel severity, Module module);

    public void error(String message);

    public void error(String message, Throwable t);

    public void error(Throwable t);

    public void error(Module module, String message);

    public void error(Module module, String message, Throwable t);

    public void warn(String message);

    public void warn(String message, Throwable t);

    public void warn(Module module, String message);

    public void warn(Module module, String message, Throwable t);

    public void info(String message);

    public void info(String message, Throwable t);

    public void info(Module module, String message);

    public void info(Module module, String message, Throwable t);

    public void verbose(String message);

    public void verbose(String message, Throwable t);

    public void verbose(Throwable t);

    public void verbose(Module module, String message);

    public void verbose(Module module, String message, Throwable t);

    public void debug(String message);

    public void debug(String message, Throwable t);

    public void debug(Throwable t);

    public void debug(Module module, String message);

    public void debug(Module module, String message, Throwable t);

    public void trace(String message);

    public void trace(Module module, String message);

    public void trace(Module module, String message, Throwable t);

    public void log(SeverityLevel severity, String message);

    public void log(SeverityLevel severity, String message, Throwable t);

    public void log(SeverityLevel severity, Module module, String message);

    public void log(SeverityLevel severity, Module module, String message, Throwable t);

    /**
     * Logs the message at once, past any buffering or queueing the channel does.
     */
    public void logImmediate(SeverityLevel severity, Module module, String message);

    /**
     * Logs the message at once, past any buffering or queueing the channel does.
     */
    public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t);
}
