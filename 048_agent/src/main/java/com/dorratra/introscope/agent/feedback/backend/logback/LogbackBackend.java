/*
 * Logback feedback backend kept as one lazily created instance that owns its own LoggerContext,
 * configured from the file path set by setLogFileName. That path must be set before the first
 * getInstance call, otherwise creation fails with ExceptionInInitializerError and Logback is never
 * configured here. Loggers are handed out by getLoggerByName as plain Object cookies, and every
 * other method casts the cookie back to a Logback Logger and maps SeverityLevel values through
 * LogbackSeverityLevel.
 */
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

public class LogbackBackend extends PropertyConfigurableBackend {
	
	/**
	 * Static and shared: read at construction and again on every reload, so a later setLogFileName
	 * affects the next reloadLoggerConfiguration.
	 */
	private static String configFileName = null;
	private final LoggerContext context;
	
    /**
     * The JVM initializes this holder class only on first access to getInstance, so the instance
     * is created once and lazily without explicit locking.
     */
    private static final class Holder {
        static final LogbackBackend sSingleton;
        static {
            try {
            	sSingleton = new LogbackBackend();
            }
            catch (final RuntimeException e) {
                // Wraps RuntimeExceptions from configuration, such as the IllegalStateException
                // thrown when no file name was set.
                throw new ExceptionInInitializerError(e);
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
		// A new LoggerContext of its own, so only the configuration loaded here applies to these
		// loggers.
		this.context = new LoggerContext();
		loadLoggerConfiguration();
	}
	
	public void loadLoggerConfiguration() {
	    ContextInitializer contextInitializer = new ContextInitializer(context);

	    try {
	    	 // This IllegalStateException is not a JoranException, so it passes the catch below
	    	 // and leaves the method unwrapped.
	    	 if (configFileName == null) {
	     		throw new IllegalStateException("Unable to find custom logback configuration file");
	     	 }
	     	 File file = new File(configFileName);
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
	    } catch (JoranException e) {
	    	// Configuration errors become an unchecked exception, so callers do not have to
	    	// declare JoranException.
	    	throw new RuntimeException("Unable to configure logger", e);
	    }
	}
	
	public static void setLogFileName(String name) {
		LogbackBackend.configFileName = name;
	}
	
	/**
	 * Reset clears the context before the file is loaded again, and the property settings are
	 * applied last, after the file.
	 */
	public void reloadLoggerConfiguration(Properties props) {
		context.reset();
		loadLoggerConfiguration();	
		configureFromProperties(props);
	}
	
	/**
	 * Logback creates the logger on first request, and this Logger object is the cookie the other
	 * methods expect.
	 */
	public Object getLoggerByName(String name) {
		return context.getLogger(name);
	}
	
	/**
	 * Throws ClassCastException for any cookie that did not come from getLoggerByName.
	 */
	private Logger getLoggerFromObjectCookie(Object cookie) {
		return (Logger) cookie;
	}

	public void log(Object logger, SeverityLevel level, Object message, Throwable t) {
		Logger l = getLoggerFromObjectCookie(logger);
		Level lvl = LogbackSeverityLevel.getLogbackSeverityLevel(level);
		// The message is cast to String, so a non-String message throws ClassCastException; no
		// marker or argument array is passed, and t is attached as the event's throwable.
		l.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(lvl), (String) message, null, t);

	}

	public SeverityLevel getEffectiveLevel(Object logger) {
		Level level = getLoggerFromObjectCookie(logger).getEffectiveLevel();
		return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
	}

	public SeverityLevel getLevel(Object logger) {
		// Unlike getEffectiveLevel, which inherits from ancestors, Logback returns null here for a
		// logger without its own level.
		Level level = getLoggerFromObjectCookie(logger).getLevel();
		return LogbackSeverityLevel.getSeverityLevelFromLogback(level);
	}

	public void setLevel(Object logger, SeverityLevel level) {
		Logger l = getLoggerFromObjectCookie(logger);
		l.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(level));

	}

	public void setAppender(final Object logger, final String appenderName) {
		final Logger l = getLoggerFromObjectCookie(logger);
		// Additivity is cleared even when the named appender is not found, in which case the
		// logger's events reach only appenders it already had.
		l.setAdditive(false);
		// Appenders are looked up on the logger named "APPENDERS", so the configuration file must
		// attach them there; one appender can then be shared by many loggers.
		final Logger appenders = l.getLoggerContext().getLogger("APPENDERS");
		Appender<ILoggingEvent> appender =appenders.getAppender(appenderName);
		if( appender != null) {
			l.addAppender(appender);
		}
	}

	public boolean isEnabledFor(Object logger, SeverityLevel level) {
		return getLoggerFromObjectCookie(logger).isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(level));
	}
	
	@Override
	public void setRootLevel(SeverityLevel level) {
		// The base class is updated first, then the root logger of this context.
		super.setRootLevel(level);
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(LogbackSeverityLevel.getLogbackSeverityLevel(level));
	
	}
	
	public void setRootAppender(String appenderName) {
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        setAppender(rootLogger, appenderName);
	}
	
	public boolean isRootEnabledFor(SeverityLevel level) {
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
		return rootLogger.isEnabledFor(LogbackSeverityLevel.getLogbackSeverityLevel(level));
	}
	
	public String getName(Object logger) {
		return getLoggerFromObjectCookie(logger).getName();
	}
}
