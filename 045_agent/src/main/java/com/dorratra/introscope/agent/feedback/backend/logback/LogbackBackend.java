/*
 * Adapts the agent's feedback backend interface to a private logback LoggerContext held by one
 * lazily created singleton. getLoggerByName hands loggers out as opaque Object cookies, and every
 * other method casts a cookie back to a logback Logger, translating levels both ways through
 * LogbackSeverityLevel. The configuration comes from an XML file whose name is a static field.
 * setLogFileName must be called before the first getInstance for the name to affect the initial
 * load. reloadLoggerConfiguration resets the context, reads the file again and applies the given
 * properties.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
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
 * A feedback backend delegating to a logback LoggerContext.
 */
public class LogbackBackend extends PropertyConfigurableBackend {

    /**
     * A relative name, which File resolves against the process working directory;
     * LogbackBackendFactory replaces it with a path under the agent home.
     */
    private static String logfileName = "agent-logback-configuration.xml";

    /**
     * A context created here rather than logback's default one, so loggers obtained from it are
     * separate from loggers in the default context.
     */
    private final LoggerContext context = new LoggerContext();

    /**
     * Holder idiom: the JVM runs this static block on the first getInstance call, so construction,
     * and with it the first configuration load, happens once and lazily. A RuntimeException is
     * rethrown as ExceptionInInitializerError, after which any further use of Holder fails with
     * NoClassDefFoundError.
     */
    private static final class Holder {

        static final LogbackBackend sSingleton;

        static {
            try {
                sSingleton = new LogbackBackend();
            } catch (RuntimeException exc) {
                throw new ExceptionInInitializerError(exc);
            }
        }
    }

    public static IFeedbackBackend getFeedbackBackend() {
        return getInstance();
    }

    public static LogbackBackend getInstance() {
        return Holder.sSingleton;
    }

    private LogbackBackend() {
        loadLoggerConfiguration();
    }

    /**
     * Turns the configured file name into a file URL and lets logback's ContextInitializer parse
     * it into the context. A null name or a malformed URL raises IllegalStateException, and a
     * parse failure is wrapped in RuntimeException. During first construction, either exception
     * surfaces through Holder as ExceptionInInitializerError.
     */
    public void loadLoggerConfiguration() {

        ContextInitializer contextInitializer = new ContextInitializer(context);

        try {
            if (logfileName == null) {
                throw new IllegalStateException("Unable to find custom logback configuration file");
            }
            File file = new File(logfileName);
            URI uri = file.toURI();
            URL configurationUrl;
            try {
                configurationUrl = uri.toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Unable to find custom logback configuration file", e);
            }
            if (configurationUrl == null) {
                throw new IllegalStateException("Unable to find custom logback configuration file");
            }
            contextInitializer.configureByResource(configurationUrl);
            return;
        } catch (JoranException je) {
           // This shouldn't happen, but at least if it does, we'll have an exception to
           // make our struggles a bit easier.
           throw new RuntimeException("Unable to configure logger", je);
        }
    }

    /**
     * Sets the configuration file used the next time the configuration is loaded.
     */
    public static void setLogFileName(String name) {
        logfileName = name;
    }

    /**
     * The order matters. reset clears the appenders and logger settings left by the earlier load,
     * the file is then read again, and the properties are applied last, after the file.
     */
    public void reloadLoggerConfiguration(Properties props) {
        context.reset();
        loadLoggerConfiguration();
        configureFromProperties(props);
    }

    /**
     * Returns a logback Logger typed as Object. That object is the cookie every other method here
     * expects; passing anything else fails the cast with ClassCastException.
     */
    public Object getLoggerByName(String name) {
        return context.getLogger(name);
    }

    private Logger getLoggerFromObjectCookie(Object cookie) {
        return (Logger) cookie;
    }

    @Override
    public void log(Object logger, SeverityLevel level, Object message, Throwable t) {
        Logger l = getLoggerFromObjectCookie(logger);
        Level lvl = LogbackSeverityLevel.getLogbackSeverityLevel(level);
        // Uses logback's location-aware log call with Logger.FQCN as the caller boundary and no
        // marker or arguments. The message must be a String, or the cast throws
        // ClassCastException.
        l.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(lvl), (String) message, null, t);
    }

    @Override
    public SeverityLevel getEffectiveLevel(Object logger) {
        Logger l = getLoggerFromObjectCookie(logger);
        Level level;
        level = l.getEffectiveLevel();
        // The effective level is inherited from ancestors, unlike getLevel below, which returns
        // null for a logger that has no level of its own. Because of level aliasing, Level.DEBUG
        // comes back as SeverityLevel.VERBOSE.
        return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
    }

    @Override
    public SeverityLevel getLevel(Object logger) {
        Logger l = getLoggerFromObjectCookie(logger);
        Level level;
        level = l.getLevel();
        return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
    }

    @Override
    public void setLevel(Object logger, SeverityLevel level) {
        Logger l = getLoggerFromObjectCookie(logger);
        l.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(level));
    }

    @Override
    public boolean isEnabledFor(Object logger, SeverityLevel level) {
        return getLoggerFromObjectCookie(logger).isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(level));
    }

    @Override
    public void setRootLevel(SeverityLevel level) {
        // The superclass records the level first, and the context's root logger then receives the
        // translated logback level.
        super.setRootLevel(level);
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(level));
    }

    @Override
    public boolean isRootEnabledFor(SeverityLevel level) {
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        return rootLogger.isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(level));
    }

    @Override
    public String getName(Object logger) {
        return getLoggerFromObjectCookie(logger).getName();
    }
}
