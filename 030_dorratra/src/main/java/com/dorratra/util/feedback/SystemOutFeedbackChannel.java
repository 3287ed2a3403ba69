package com.dorratra.util.feedback;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Stand-alone feedback channel that prints its messages to <code>System.out</code>, one line each as
 * "<i>time</i> [<i>LEVEL</i>] [<i>module</i>] <i>message</i>", followed by the stack trace of a throwable. It has a
 * single level for all modules (INFO unless given), and a message is printed when its severity is not below it.
 */
public class SystemOutFeedbackChannel implements IModuleFeedbackChannel {

    /** level used when none is given **/
    private static final SeverityLevel kDefaultLevel = SeverityLevel.INFO;

    /** name of the application **/
    private final String fApplicationName;
    /** name printed with each message **/
    private volatile String fModuleName;
    /** the module used by the calls that name none **/
    private volatile Module fModule;
    /** the one level of this channel **/
    private volatile SeverityLevel fLevel;

    /**
     * Creates a new channel at INFO level.
     *
     * @param name the name of the application, also used as the module name
     */
    public SystemOutFeedbackChannel(String name) {
        this(name, kDefaultLevel);
    }

    /**
     * Creates a new channel.
     *
     * @param name the name of the application, also used as the module name
     * @param level the level of the channel
     */
    public SystemOutFeedbackChannel(String name, SeverityLevel level) {
        fApplicationName = name;
        fLevel = level;
        setModuleName(name);
    }

    /**
     * Sets the module name printed with the messages of the calls that name no module.
     *
     * @param moduleName the name of the module
     */
    public void setModuleName(String moduleName) {
        fModuleName = moduleName;
        fModule = new Module(moduleName);
    }

    public String getApplicationName() {
        return fApplicationName;
    }

    public String getModuleName() {
        return fModuleName;
    }

    /**
     * The channel has one level, so the module is not used.
     */
    public SeverityLevel getLevel(Module module) {
        return fLevel;
    }

    public SeverityLevel getEffectiveLevel(Module module) {
        return fLevel;
    }

    public void setLevel(SeverityLevel level, Module module) {
        fLevel = level;
    }

    public boolean isLogEnabled(SeverityLevel severity, Module module) {
        return !fLevel.isLessThan(severity);
    }

    public boolean isErrorEnabled(Module module) {
        return isLogEnabled(SeverityLevel.ERROR, module);
    }

    public boolean isWarningEnabled(Module module) {
        return isLogEnabled(SeverityLevel.WARN, module);
    }

    public boolean isInfoEnabled(Module module) {
        return isLogEnabled(SeverityLevel.INFO, module);
    }

    public boolean isVerboseEnabled() {
        return isLogEnabled(SeverityLevel.VERBOSE, fModule);
    }

    public boolean isVerboseEnabled(Module module) {
        return isLogEnabled(SeverityLevel.VERBOSE, module);
    }

    public boolean isDebugEnabled() {
        return isLogEnabled(SeverityLevel.DEBUG, fModule);
    }

    public boolean isDebugEnabled(Module module) {
        return isLogEnabled(SeverityLevel.DEBUG, module);
    }

    public boolean isTraceEnabled() {
        return isLogEnabled(SeverityLevel.TRACE, fModule);
    }

    public boolean isTraceEnabled(Module module) {
        return isLogEnabled(SeverityLevel.TRACE, module);
    }

    public void error(String message) {
        log(SeverityLevel.ERROR, fModule, message, null);
    }

    public void error(String message, Throwable t) {
        log(SeverityLevel.ERROR, fModule, message, t);
    }

    public void error(Throwable t) {
        log(SeverityLevel.ERROR, fModule, null, t);
    }

    public void error(Module module, String message) {
        log(SeverityLevel.ERROR, module, message, null);
    }

    public void error(Module module, String message, Throwable t) {
        log(SeverityLevel.ERROR, module, message, t);
    }

    public void warn(String message) {
        log(SeverityLevel.WARN, fModule, message, null);
    }

    public void warn(String message, Throwable t) {
        log(SeverityLevel.WARN, fModule, message, t);
    }

    public void warn(Module module, String message) {
        log(SeverityLevel.WARN, module, message, null);
    }

    public void warn(Module module, String message, Throwable t) {
        log(SeverityLevel.WARN, module, message, t);
    }

    public void info(String message) {
        log(SeverityLevel.INFO, fModule, message, null);
    }

    public void info(String message, Throwable t) {
        log(SeverityLevel.INFO, fModule, message, t);
    }

    public void info(Module module, String message) {
        log(SeverityLevel.INFO, module, message, null);
    }

    public void info(Module module, String message, Throwable t) {
        log(SeverityLevel.INFO, module, message, t);
    }

    public void verbose(String message) {
        log(SeverityLevel.VERBOSE, fModule, message, null);
    }

    public void verbose(String message, Throwable t) {
        log(SeverityLevel.VERBOSE, fModule, message, t);
    }

    public void verbose(Throwable t) {
        log(SeverityLevel.VERBOSE, fModule, null, t);
    }

    public void verbose(Module module, String message) {
        log(SeverityLevel.VERBOSE, module, message, null);
    }

    public void verbose(Module module, String message, Throwable t) {
        log(SeverityLevel.VERBOSE, module, message, t);
    }

    public void debug(String message) {
        log(SeverityLevel.DEBUG, fModule, message, null);
    }

    public void debug(String message, Throwable t) {
        log(SeverityLevel.DEBUG, fModule, message, t);
    }

    public void debug(Throwable t) {
        log(SeverityLevel.DEBUG, fModule, null, t);
    }

    public void debug(Module module, String message) {
        log(SeverityLevel.DEBUG, module, message, null);
    }

    public void debug(Module module, String message, Throwable t) {
        log(SeverityLevel.DEBUG, module, message, t);
    }

    public void trace(String message) {
        log(SeverityLevel.TRACE, fModule, message, null);
    }

    public void trace(Module module, String message) {
        log(SeverityLevel.TRACE, module, message, null);
    }

    public void trace(Module module, String message, Throwable t) {
        log(SeverityLevel.TRACE, module, message, t);
    }

    public void log(SeverityLevel severity, String message) {
        log(severity, fModule, message, null);
    }

    public void log(SeverityLevel severity, String message, Throwable t) {
        log(severity, fModule, message, t);
    }

    public void log(SeverityLevel severity, Module module, String message) {
        log(severity, module, message, null);
    }

    public void log(SeverityLevel severity, Module module, String message, Throwable t) {
        if (isLogEnabled(severity, module)) {
            print(severity, module, message, t);
        }
    }

    /**
     * Nothing is held back, so this is the same as {@link #log(SeverityLevel, Module, String)}.
     */
    public void logImmediate(SeverityLevel severity, Module module, String message) {
        log(severity, module, message, null);
    }

    public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
        log(severity, module, message, t);
    }

    /**
     * Prints one message. A <code>null</code> module prints this channel's module name.
     */
    private void print(SeverityLevel severity, Module module, String message, Throwable t) {
        String moduleName = (module == null) ? fModuleName : module.getName();
        StringBuilder line = new StringBuilder();
        line.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date()));
        line.append(" [").append(severity).append("] [").append(moduleName).append("] ");
        if (message != null) {
            line.append(message);
        }
        PrintStream out = System.out;
        // One lock for the line and its stack trace, so concurrent messages do not interleave.
        synchronized (out) {
            out.println(line);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }
}
