package com.dorratra.util.feedback;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.wilyassert.Assertion;

/**
 * Base IFeedbackChannel implementation
 */
public class AnyBackendFeedbackChannel implements IModuleFeedbackChannel {

    /** Internal back end instance **/
    protected IFeedbackBackend fBackend;
    /** name of the application **/
    private String fApplicationName;
    /** default module of this channel **/
    private Module fModule;
    /** category (name) of this logger **/
    private String fCategory;
    /** the module name received via the constructor, or <code>null</code> if none was given **/
    private String fDynamicModule;
    /** internal logger object **/
    private Object fLogger;

    /**
     * Threadsafety lock
     */
    private static class Lock {
    }

    /**
     * A private instance of a private class, so only this class and, through
     * getFeedbackChannelLock, its subclasses can synchronize on it.
     */
    private final Lock fLock = new Lock();

    /**
     * Creates a new <code>AnyBackendFeedbackChannel</code> with a name, but no module name.
     *
     * @param backend the {@link IFeedbackBackend} for the log messages
     * @param applicationName the name of the application, which may be <code>null</code>
     */
    public AnyBackendFeedbackChannel(IFeedbackBackend backend, String applicationName) {
        fBackend = backend;
        // Names must be set before calculateLogger, because the category is derived from them and
        // cached.
        initializeChannel(applicationName, null);
        calculateLogger();
    }

    /**
     * Creates a new <code>AnyBackendFeedbackChannel</code> with a name including a single module name.
     *
     * @param backend the {@link IFeedbackBackend} for the log messages
     * @param applicationName the name of the application, which may be <code>null</code>
     * @param moduleName the name of the module whose logging statements we are interested in
     */
    public AnyBackendFeedbackChannel(IFeedbackBackend backend, String applicationName, String moduleName) {
        fBackend = backend;
        initializeChannel(applicationName, moduleName);
        this.calculateLogger();
    }

    /**
     * Creates a new <code>AnyBackendFeedbackChannel</code>. This implementation takes the application name from
     * the original channel and combines it with a single module name.
     *
     * @param backend the {@link IFeedbackBackend} for the log messages
     * @param original the original to construct the base logging hierarchy from
     * @param moduleName the name of the module whose logging statements we are interested in
     */
    public AnyBackendFeedbackChannel(IFeedbackBackend backend, IModuleFeedbackChannel original, String moduleName) {
        fBackend = backend;
        initializeChannel(original.getApplicationName(), moduleName);
        calculateLogger();
    }

    /**
     * Initializes this instance with the application and module name specified.
     *
     * @param applicationName the name of the application
     * @param moduleName the name of the logging module
     */
    private void initializeChannel(String applicationName, String moduleName) {
        setApplicationName(applicationName);
        setModuleName(moduleName);
    }

    /**
     * Sets the application name.
     *
     * @param applicationName the name of the application
     */
    public void setApplicationName(String applicationName) {
        // Once the category is non-null it is cached, and fModule and fLogger are computed only at
        // construction, so a later rename does not move this channel to another logger.
        fApplicationName = applicationName;
    }

    /**
     * Sets the module name.
     *
     * @param moduleName the name of the module
     */
    private void setModuleName(String moduleName) {
        fDynamicModule = moduleName;
    }

    /** {@inheritDoc} */
    public SeverityLevel getEffectiveLevel(Module module) {
        Object logger = getActualLogger(module);
        return fBackend.getEffectiveLevel(logger);
    }

    /** {@inheritDoc} */
    public SeverityLevel getLevel(Module module) {
        Object logger = getActualLogger(module);
        return fBackend.getLevel(logger);
    }

    /** {@inheritDoc} */
    public void setLevel(SeverityLevel level, Module module) {
        Object logger = getActualLogger(module);
        fBackend.setLevel(logger, level);
    }

    /**
     * Returns the {@link Lock} used by this instance. This is so that subclasses can use
     * this lock to protect common variables.
     *
     * @return the lock
     */
    protected final Object getFeedbackChannelLock() {
        return fLock;
    }

    /**
     * Find or create the <code>logger</code> that we need to use based on the information we have. This can only be called
     * once all the fields for this instance are filled - the module and the logging hierarchy.
     */
    private void calculateLogger() {
        String category = getCategory();
        // With neither name given, fModule stays null and the "default" logger is used; the
        // convenience methods then pass that null module.
        if (category != null) {
            if (fDynamicModule != null) {
                // The module keeps the name as given, while the category has its spaces removed:
                // application "My App" with module "Core" gives category "MyApp.Core" but module
                // "Core".
                fModule = new Module(fDynamicModule);
            } else {
                fModule = new Module(category);
            }

            fLogger = fBackend.getLoggerByName(category);
        } else {
            fLogger = fBackend.getLoggerByName("default");
        }
    }

    /**
     * Calculate the logging category for this instance from the module and application names. This method caches the result
     * of the calculation.
     *
     * @return the category (maybe <code>null</code>)
     */
    private String getCategory() {
        // A null cache means not yet computed. If both names are null the result stays null and is
        // recomputed on every call.
        if (fCategory == null) {
            String category = getApplicationName();
            String module   = getModuleName();
            if (module != null) {
                if (category != null) {
                    // An equal name is not doubled: "Agent"/"Agent" gives "Agent", and
                    // "Agent"/"Core" gives "Agent.Core".
                    if (category.equals(module)) {
                        // Module name equals application name
                        fCategory = category;
                    } else {
                        // Generate combined
                        fCategory = new StringBuilder(category).append(".").append(module).toString();
                    }
                } else {
                    fCategory = module;
                }
            } else {
                fCategory = category;
            }

            if (fCategory != null) {
                // Spaces are removed after combining: "My App"/"Net IO" gives "MyApp.NetIO".
                fCategory = StringUtils.replace(fCategory, " ", "");
            }
        }
        return fCategory;
    }

    /**
     * Given a module parameter, determines the actual Logger instance according to the application and module definitions.
     *
     * @param module the module for the logging statement
     * @return the logger instance to do the logging
     */
    protected Object getActualLogger(Module module) {
        Object logger = null;
        // A channel with a module name always logs to its own logger and ignores the module
        // argument. Without one, each call looks the logger up by name: category "Agent" with
        // module "Io" gives "Agent.Io".
        if (getModuleName() != null || getCategory() == null) {
            // We already have a module, so we can't apply another one; without any name the
            // "default" logger is used
            logger = fLogger;
        } else {
            // We have to do a new lookup regardless
            String fullname = null;
            if (getCategory().equals(module.getName())) {
                fullname = module.getName();
            } else {
                fullname = new StringBuilder(getCategory()).append(".").append(module.getName()).toString();
            }
            logger = fBackend.getLoggerByName(fullname);
        }
        return logger;
    }

    /** {@inheritDoc} */
    public final String getApplicationName() {
        return fApplicationName;
    }

    /** {@inheritDoc} */
    public final String getModuleName() {
        return fDynamicModule;
    }

    /** {@inheritDoc} */
    public boolean isVerboseEnabled() {
        return isLogEnabled(SeverityLevel.VERBOSE, fModule);
    }

    /** {@inheritDoc} */
    public final boolean isDebugEnabled() {
        return isLogEnabled(SeverityLevel.DEBUG, fModule);
    }

    /** {@inheritDoc} */
    public final boolean isTraceEnabled() {
        return isLogEnabled(SeverityLevel.TRACE, fModule);
    }

    /** {@inheritDoc} */
    public SeverityLevel getLevel() {
        // getLevel() and setLevel(level) act on this channel's own logger, not on a per-module
        // lookup.
        return fBackend.getLevel(fLogger);
    }

    /**
     * {@inheritDoc}
     * <b>Note</b> - this method only affects this module
     */
    public void setLevel(SeverityLevel level) {
        fBackend.setLevel(fLogger, level);
    }

    /** {@inheritDoc} */
    public final boolean isErrorEnabled(Module module) {
        return isLogEnabled(SeverityLevel.ERROR, module);
    }

    /** {@inheritDoc} */
    public final boolean isWarningEnabled(Module module) {
        return isLogEnabled(SeverityLevel.WARN, module);
    }

    /** {@inheritDoc} */
    public final boolean isInfoEnabled(Module module) {
        return isLogEnabled(SeverityLevel.INFO, module);
    }

    /** {@inheritDoc} */
    public final boolean isVerboseEnabled(Module module) {
        return isLogEnabled(SeverityLevel.VERBOSE, module);
    }

    /** {@inheritDoc} */
    public final boolean isDebugEnabled(Module module) {
        return isLogEnabled(SeverityLevel.DEBUG, module);
    }

    /** {@inheritDoc} */
    public final boolean isTraceEnabled(Module module) {
        return isLogEnabled(SeverityLevel.TRACE, module);
    }

    /** {@inheritDoc} */
    public boolean isLogEnabled(SeverityLevel severity, Module module) {
        Object logger = getActualLogger(module);
        return fBackend.isEnabledFor(logger, severity);
    }

    // From this point, we have the convenience methods for doing logging

    /** {@inheritDoc} */
    public final void error(String message) {
        this.log(SeverityLevel.ERROR, fModule, message);
    }

    /** {@inheritDoc} */
    public final void error(String message, Throwable throwable) {
        this.log(SeverityLevel.ERROR, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void warn(String message) {
        this.log(SeverityLevel.WARN, fModule, message);
    }

    /** {@inheritDoc} */
    public final void warn(String message, Throwable throwable) {
        this.log(SeverityLevel.WARN, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void info(String message) {
        this.log(SeverityLevel.INFO, fModule, message);
    }

    /** {@inheritDoc} */
    public final void info(String message, Throwable throwable) {
        this.log(SeverityLevel.INFO, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void verbose(String message) {
        this.log(SeverityLevel.VERBOSE, fModule, message);
    }

    /** {@inheritDoc} */
    public final void verbose(String message, Throwable throwable) {
        this.log(SeverityLevel.VERBOSE, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void debug(String message) {
        this.log(SeverityLevel.DEBUG, fModule, message);
    }

    /** {@inheritDoc} */
    public final void debug(String message, Throwable throwable) {
        this.log(SeverityLevel.DEBUG, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void log(SeverityLevel severity, String message) {
        this.log(severity, fModule, message);
    }

    /** {@inheritDoc} */
    public final void log(SeverityLevel severity, String message, Throwable throwable) {
        this.log(severity, fModule, message, throwable);
    }

    /** {@inheritDoc} */
    public final void error(Throwable exception) {
        // The null message becomes a line break in doLog.
        this.log(SeverityLevel.ERROR, fModule, null, exception);
    }

    /** {@inheritDoc} */
    public final void verbose(Throwable exception) {
        this.log(SeverityLevel.VERBOSE, fModule, null, exception);
    }

    /** {@inheritDoc} */
    public final void debug(Throwable exception) {
        this.log(SeverityLevel.DEBUG, fModule, null, exception);
    }

    /** {@inheritDoc} */
    public final void error(Module module, String message) {
        this.log(SeverityLevel.ERROR, module, message);
    }

    /** {@inheritDoc} */
    public final void error(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.ERROR, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void warn(Module module, String message) {
        this.log(SeverityLevel.WARN, module, message);
    }

    /** {@inheritDoc} */
    public final void warn(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.WARN, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void info(Module module, String message) {
        this.log(SeverityLevel.INFO, module, message);
    }

    /** {@inheritDoc} */
    public final void info(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.INFO, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void verbose(Module module, String message) {
        this.log(SeverityLevel.VERBOSE, module, message);
    }

    /** {@inheritDoc} */
    public final void verbose(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.VERBOSE, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void debug(Module module, String message) {
        this.log(SeverityLevel.DEBUG, module, message);
    }

    /** {@inheritDoc} */
    public final void debug(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.DEBUG, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void trace(String message) {
        this.log(SeverityLevel.TRACE, fModule, message);
    }

    /** {@inheritDoc} */
    public final void trace(Module module, String message) {
        this.log(SeverityLevel.TRACE, module, message);
    }

    /** {@inheritDoc} */
    public final void trace(Module module, String message, Throwable throwable) {
        this.log(SeverityLevel.TRACE, module, message, throwable);
    }

    /*
     * Catch-all logging methods
     */

    /** {@inheritDoc} */
    public final void log(SeverityLevel severity, Module module, String message) {
        log(severity, module, message, null);
    }

    /** {@inheritDoc} */
    public final void log(SeverityLevel severity, Module module, String message, Throwable throwable) {
        // Every log call goes through logbottleneck, so a subclass override (such as buffering)
        // sees all of them.
        logbottleneck(severity, module, message, throwable);
    }

    /** {@inheritDoc} */
    public final void logImmediate(SeverityLevel severity, Module module, String message) {
        logImmediate(severity, module, message, null);
    }

    /** {@inheritDoc} */
    public final void logImmediate(SeverityLevel severity, Module module, String message, Throwable throwable) {
        // Bypasses logbottleneck, so subclass buffering never holds these messages.
        if (isLogEnabled(severity, module)) {
            synchronized (getFeedbackChannelLock()) {
                doLog(severity, module, message, throwable, true);
            }
        }
    }

    /*
     * Bottleneck implementations of the logging method
     */

    /**
     * This is the bottleneck routine for all logging methods. It performs actual logging only if the event's severity
     * level is enabled for the logger of this event's module.
     *
     * @param severity the severity level of the event being logged
     * @param module the module associated with the event
     * @param message the message associated with the event
     * @param throwable the {@link Throwable} instance to log with the message
     */
    protected void logbottleneck(SeverityLevel severity, Module module, String message, Throwable throwable) {
        // The level check runs outside the lock; only the write is serialized.
        if (isLogEnabled(severity, module)) {
            synchronized (getFeedbackChannelLock()) {
                doLog(severity, module, message, throwable, false);
            }
        }
    }

    /**
     * Passes the event to the backend logger of the event's module. A <code>null</code> message is logged as a line
     * break.
     *
     * @param severity the severity level of the event being logged
     * @param module the module associated with the event
     * @param message the message associated with the event
     * @param throwable the {@link Throwable} instance to log with the message
     * @param forceImmediate <code>true</code> if the message should be logged immediately; not used by this
     * implementation
     */
    protected void doLog(SeverityLevel severity, Module module, String message, Throwable throwable, boolean forceImmediate) {
        if (message == null) {
            // The backend never receives a null message.
            message     = "\n";
        }
        // Resolved per message, so channels without a module name look up a logger by name on
        // every write.
        Object logger   = getActualLogger(module);
        fBackend.log(logger, severity, message, throwable);
    }

    /**
     * Returns the logger category.
     *
     * @return String with the logger category
     */
    public final String debug_getLog4JCategory() {
        // Names this channel's own logger, whatever module individual messages use.
        return fBackend.getName(fLogger);
    }
}
