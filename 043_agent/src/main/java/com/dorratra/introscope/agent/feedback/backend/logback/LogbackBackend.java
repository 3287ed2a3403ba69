package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.PropertyConfigurableBackend;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

/**
 * This class represents LogbackBackend for the feedback component
 */
public class LogbackBackend extends PropertyConfigurableBackend {

    /**
     * Must be set through setLogFileName before the first getInstance call, because the
     * constructor reads it. Otherwise class initialization fails and the backend cannot be
     * created.
     */
    private static String configFileName = null;
    /**
     * A context of its own rather than the default one, so loggers created here take only the
     * configuration loaded into it.
     */
    private final LoggerContext context = new LoggerContext();

    /**
     * Returns a cached copy of the feedback backend which will be lazy-loaded the first time it is called.
     *
     * @return initialized backend.
     */
    public static IFeedbackBackend getFeedbackBackend() {
        return getInstance();
    }

    public static LogbackBackend getInstance() {
        return Holder.sSingleton;
    }


    /**
     * The singleton is built on the first access to Holder. JVM class initialization runs this
     * once, and other threads wait until it finishes.
     */
    private static final class Holder {
        static final LogbackBackend sSingleton;

        static final String kSaxParserFactoryProperty = "javax.xml.parsers.SAXParserFactory";

        static {
            try {
                // Force the xerces based SAX parser factory while the backend is instantiated,
                // then restore the previous value of the property.
                String factory = System.getProperty(kSaxParserFactoryProperty);

                System.setProperty(kSaxParserFactoryProperty, "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
                sSingleton = new LogbackBackend();

                // A null previous value is cleared rather than restored, since System.setProperty
                // rejects a null value.
                if (factory != null) {
                    System.setProperty(kSaxParserFactoryProperty, factory);
                } else {
                    System.clearProperty(kSaxParserFactoryProperty);
                }
            } catch (RuntimeException xEx) {
                // A failed configuration surfaces as ExceptionInInitializerError. Any later
                // getInstance call then gets NoClassDefFoundError rather than a retry.
                throw new ExceptionInInitializerError(xEx);
            }
        }
    }

    private LogbackBackend() {
        loadLoggerConfiguration();
    }

    public void loadLoggerConfiguration() {
        final ContextInitializer contextInitializer = new ContextInitializer(context);
        try {
            // A missing name fails here with a clear message instead of a NullPointerException
            // from File.
            if (configFileName == null) {
                throw new IllegalStateException("Unable to find custom logback configuration file");
            }
            File file = new File(configFileName);
            // A relative name is resolved against the working directory. Whether the file exists
            // is not checked here.
            URI uri = file.toURI();
            URL configurationResource;
            try {
                configurationResource = uri.toURL();
            } catch (MalformedURLException mfe) {
                throw new IllegalStateException("Unable to find custom logback configuration file", mfe);
            }
            if (configurationResource == null) {
                throw new IllegalStateException("Unable to find custom logback configuration file");
            } else {
                contextInitializer.configureByResource(configurationResource);
            }
        } catch (JoranException jex) {
            // Rethrown unchecked so the RuntimeException catch in the Holder initializer can wrap
            // it.
            throw new RuntimeException("Unable to configure logger", jex);
        }
    }

    /**
     * This method lets the backend know what configuration file to use in the custom logback
     * configuration file name
     *
     * @param fileName name of the logback configuration file
     */
    public static void setLogFileName(String fileName) {
        configFileName = fileName;
    }

    /**
     * this method can be used to reload the logback configuration file
     *
     * @param backendProperties properties used to configure the backend after reloading
     */
    public void reloadLoggerConfiguration(Properties backendProperties) {
        // Reset first so the reloaded file does not stack appenders and levels on the old
        // configuration. The properties are applied last so they override the file.
        context.reset();
        loadLoggerConfiguration();
        configureFromProperties(backendProperties);
    }

    /**
     * This method will return an Object using the name of a logger
     *
     * @param name the name of the logger
     * @return an cookie for the backend. In this case this calls getLogger in LoggerContext
     * which will return a Logger.
     */
    public Object getLoggerByName(String name) {
        // The returned cookie is a logback Logger. Every other method casts it back, so only
        // cookies from here should be passed in.
        return context.getLogger(name);
    }

    /**
     * this method will convert a cookie into a Logger
     *
     * @param logger an object that is packed into a logger
     * @return a logger unpackaged into a logger
     */
    private Logger getLoggerFromObjectCookie(Object logger) {
        // A cookie not obtained from getLoggerByName, or from this context's loggers, throws
        // ClassCastException.
        return (Logger) logger;
    }

    /**
     * This method logs using a logger with a certain severity level using a message.
     * Optionally it receives a throwable in case of an exception
     *
     * @param logger            a cookie that represents a Logger
     * @param severity          severity level for the message
     * @param customizedMessage the message to log
     * @param throwable         a throwable (can be null)
     */
    public void log(Object logger, SeverityLevel severity, Object customizedMessage, Throwable throwable) {
        Logger loggerObj = getLoggerFromObjectCookie(logger);
        Level loggerLevel = LogbackSeverityLevel.getLogbackSeverityLevel(severity);
        // The message is cast to String, so any other type throws ClassCastException. With a null
        // argument array the text is logged as given, with no {} substitution.
        loggerObj.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(loggerLevel), (String) customizedMessage, null, throwable);

    }

    /**
     * this method returns the logger's Effective Level. This method is used to
     * optimize building the message depending on the logger's level
     *
     * @param logger a cookie that represents a logger
     * @return current effective level for the logger
     */
    public SeverityLevel getEffectiveLevel(Object logger) {
        Level level = getLoggerFromObjectCookie(logger).getEffectiveLevel();
        return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
    }

    /**
     * this method returns the logger's level if set. If the level is not set, it returns null
     *
     * @param logger a cookie that represents a logger
     * @return current level for the logger or null if it's not set
     */
    public SeverityLevel getLevel(Object logger) {
        Level level = getLoggerFromObjectCookie(logger).getLevel();
        // getLevel is null when no level was set on this logger itself, and that null goes
        // straight into the mapping.
        return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
    }

    /**
     * this method sets the logger's with the appropriate level
     *
     * @param logger   a cookie that represents the logger
     * @param logLevel the desired level as logger to set for this logger
     */
    public void setLevel(Object logger, SeverityLevel logLevel) {
        Logger loggerObj = getLoggerFromObjectCookie(logger);
        loggerObj.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(logLevel));
    }

    /**
     * this method attaches the named appender to the logger and turns off its additivity
     *
     * @param logger   a cookie that represents the logger
     * @param appender the name of an appender configured in the config file.
     */
    public void setAppender(Object logger, String appender) {
        Logger loggerObj = getLoggerFromObjectCookie(logger);
        // With additivity off, events no longer also go to ancestor appenders, so each one is
        // written only through the appenders attached here.
        loggerObj.setAdditive(false);
        // Named appenders are looked up on the "APPENDERS" logger, so the config file must attach
        // them there. An unknown name is ignored without error.
        Logger appendersLogger = loggerObj.getLoggerContext().getLogger("APPENDERS");
        Appender<ILoggingEvent> attachedAppender = appendersLogger.getAppender(appender);
        if (attachedAppender != null) {
            loggerObj.addAppender(attachedAppender);
        }
    }

    /**
     * this method returns true if the logger is enabled for the given severity level
     * the indirect purpose is to help with performance
     *
     * @param logger   a cookie that reprents the logger
     * @param logLevel if enabled for this level
     * @return if the logger is enabled for that severity level
     */
    public boolean isEnabledFor(Object logger, SeverityLevel logLevel) {
        return getLoggerFromObjectCookie(logger).isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(logLevel));
    }

    /**
     * @see com.dorratra.util.feedback.backend.IFeedbackBackend#setRootLevel(com.dorratra.util.feedback.SeverityLevel)
     */
    @Override
    public void setRootLevel(SeverityLevel rootLevel) {
        super.setRootLevel(rootLevel);
        // Both the stored level in the base class and the logback root logger are set, so the two
        // stay in step.
        Logger loggerObj = context.getLogger("ROOT");
        loggerObj.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(rootLevel));
    }

    /**
     * @see com.dorratra.util.feedback.backend.IFeedbackBackend#setRootAppender(java.lang.String)
     */
    public void setRootAppender(String rootAppender) {
        Logger loggerObj = context.getLogger("ROOT");
        // The Logger itself serves as the cookie. Turning additivity off has no effect on root,
        // which has no parent.
        setAppender(loggerObj, rootAppender);
    }

    public boolean isRootEnabledFor(SeverityLevel severityLevel) {
        Logger loggerObj = context.getLogger("ROOT");
        return loggerObj.isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(severityLevel));
    }

    /**
     * @see com.dorratra.util.feedback.backend.IFeedbackBackend#getName(java.lang.Object)
     */
    public String getName(Object loggerCookie) {
        return getLoggerFromObjectCookie(loggerCookie).getName();
    }
}
