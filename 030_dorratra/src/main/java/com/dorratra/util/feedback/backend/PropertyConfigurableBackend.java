/*
 * Base for backends that take logger levels and destinations from Properties keys.
 * configureFromProperties walks every key. A key under the level prefix sets the named logger's
 * level, or the root level for the name root. A key under the destination prefix hands each listed
 * destination to the abstract setAppender or setRootAppender. Both prefixes are static, so
 * changing them affects every subclass instance, and the configuration listener reapplies the same
 * walk on each notification.
 */
package com.dorratra.util.feedback.backend;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.util.Enumeration;
import java.util.Properties;

public abstract class PropertyConfigurableBackend implements IFeedbackBackend {
	private static final String defaultLevelPropertyPrefix = "introscope.log.level.";
	/**
	 * Changes take effect for later calls only, since configureFromProperties and
	 * containsLoggingConfiguration read the current value each time.
	 */
	protected static String levelPropertyPrefix = defaultLevelPropertyPrefix;

	/**
	 * @param prefix the prefix of all properties used to specify the log level
	 */
	public static void setCustomLevelPropertyPrefix(String prefix) {
		levelPropertyPrefix = prefix;
	}

	public static String getCustomLevelPropertyPrefix(String prefix) {
		return levelPropertyPrefix;
	}

	private static final String defaultAppenderPropertyPrefix = "introscope.log.destination.";
	protected static String appenderPropertyPrefix = defaultAppenderPropertyPrefix;

	/**
	 * @param prefix the prefix of all properties used to specify where the logs will be printed
	 */
	public static void setCustomAppenderPropertyPrefix(String prefix) {
		appenderPropertyPrefix = prefix;
	}

	public static String getCustomAppenderPropertyPrefix(String prefix) {
		return appenderPropertyPrefix;
	}

	public static final String rootLevelName = "root";

	/**
	 * Used by isRootEnabledFor until a root key or setRootLevel replaces it.
	 */
	protected SeverityLevel rootLevel = SeverityLevel.INFO;

	protected PropertyConfigurableBackend() {
	}

	@Override
	public void setGlobalDefaults(String defaultDestination) {
		// no implementation
	}

	@Override
	public void setGlobalConfiguration(Properties props) {
		configureFromProperties(props);
	}

	private void setAppenders(String logger, String appenders) {
	}

	@Override
	public void configureFromProperties(Properties properties) {
		Enumeration<?> e = properties.propertyNames();
		while (e.hasMoreElements()) {
			// process property
			String attribute = (String) e.nextElement();
			//process line message.levelName
			if (attribute.startsWith(levelPropertyPrefix)) {
				String loggerName = attribute.substring(levelPropertyPrefix.length()).trim();
				// Example: introscope.log.level.com.x set to " debug " gives logger com.x and
				// level DEBUG; a name getLevelByName does not know becomes TRACE.
				String levelName = properties.getProperty(attribute).trim().toUpperCase();
				SeverityLevel severityLevel = SeverityLevel.getLevelByName(levelName);
				if (loggerName.equals(rootLevelName)) {
					setRootLevel(severityLevel);
				} else {
					setLevel(getLoggerByName(loggerName), severityLevel);
				}
			}
			if (attribute.startsWith(appenderPropertyPrefix)) {
				String loggerName = attribute.substring(appenderPropertyPrefix.length()).trim();

				// This cast requires the Properties to be an IndexedProperties whenever a
				// destination key is present.
				String[] appenders = ((IndexedProperties)properties).safeGetSeparatedProperty(attribute, ",");
				for (String appender : appenders) {
					// Names are trimmed and upper-cased, so " console" and "CONSOLE" reach
					// setAppender identically.
					String appenderName = appender.trim().toUpperCase();
					if (loggerName.equals(rootLevelName)) {
						setRootAppender(appenderName);
					} else {
						setAppender(getLoggerByName(loggerName), appenderName);
					}
				}
			}
		}
		// the prefix without its trailing dot names the default appenders of the root logger
		if (appenderPropertyPrefix.endsWith(".")) {
			String appenderPropertyKey = appenderPropertyPrefix.substring(0, appenderPropertyPrefix.length()-1);
			// With a prefix ending in a dot, this cast runs on every call, so callers,
			// setGlobalConfiguration included, must pass an IndexedProperties.
			String[] appenders = ((IndexedProperties) properties).safeGetSeparatedProperty(appenderPropertyKey, ",");
			if (appenders != null)
				for (String appender : appenders) {
					String appenderName = appender.trim().toUpperCase();
					setRootAppender(appenderName);
				}
		}
	}


	@Override
	public boolean containsLoggingConfiguration(Properties props) {
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String prop = (String) e.nextElement();
			// indexOf matches the prefix anywhere in the key, not only at its start, so this test
			// can report configuration for keys that configureFromProperties skips.
			if (prop.indexOf(levelPropertyPrefix) >= 0)
				return true;
			if (prop.indexOf(appenderPropertyPrefix) >= 0)
				return true;
		}
		return false; // no logging configuration found
	}

	public abstract void setAppender(Object logger, String appenderName);
	public abstract void setRootAppender(String appenderName);

	@Override
	public void setRootLevel(SeverityLevel sev) {
		// remembered so that messages of loggers without an explicit level can be checked quickly
		rootLevel = sev;
	}

	@Override
	public boolean isRootEnabledFor(SeverityLevel level) {
		// True when level is no more detailed than rootLevel: with root INFO (3), WARN (2) is
		// enabled and DEBUG (5) is not.
		return !rootLevel.isLessThan(level);
	}

	@Override
	public IConfigurationListener createConfigurationListener(IResource cfgFile) {
		return new IConfigurationListener() {
			@Override
			public void onChange(IndexedProperties cfg) {
				// Only sets values; levels or destinations applied for keys later removed stay as
				// they were.
				configureFromProperties(cfg);
			}
		};
	}
}
