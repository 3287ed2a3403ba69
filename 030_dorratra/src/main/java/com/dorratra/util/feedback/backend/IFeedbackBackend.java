package com.dorratra.util.feedback.backend;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.resource.IResource;

import java.util.Properties;

/**
 * Note that implementations of this interface should produce at most one line per log record.
 */
public interface IFeedbackBackend {
	/**
	 * Destination names for setGlobalDefaults. kDefaultToSystemOut is the documented default.
	 */
	public static final String kDefaultToSystemOut = "DefaultSystemOut";
	public static final String kDefaultToSystemError = "DefaultSystemError";

	/**
	 * Returns an opaque logger handle. Callers pass it back unchanged to the log, level and
	 * getName methods of the same backend.
	 */
	public Object getLoggerByName(String aName);

	/**
	 * Set the default global destination for all loggers if not configured otherwise. Use kDefaultToSystemOut for default.
	 */
	public void setGlobalDefaults(String defaultDestination);

	/**
	 * Set the global configuration Properties.
	 */
	public void setGlobalConfiguration(Properties sAgentProperties);

	/**
	 * Apply the configuration.
	 * Note that sub-classes can permit the use of attributes that are specific to their implementation
	 */
	public void configureFromProperties(Properties props);

	/**
	 * Check if the given Properties objects contain some logging configuration.
	 * Useful if you do not want to destroy other configurations.
	 */
	public boolean containsLoggingConfiguration(Properties props);

	/**
	 * Log the message to the logger
	 *
	 * @param logger logger to use to log - each logger may come from a different thread (lets see if we need synchronization)
	 * @param level severity level
	 * @param message Object that will be later converted to message by means of <code>toString()</code> (possibly called on an another thread)
	 * @param t throwable that is associated with log event (may be null)
	 */
	public void log(Object logger, SeverityLevel level, Object message, Throwable t);

	/**
	 * May differ from getLevel when this logger's own level is null and is inherited from a
	 * parent.
	 */
	public SeverityLevel getEffectiveLevel(Object logger);

	public SeverityLevel getLevel(Object logger);

	/**
	 * Set the level of this logger only. If set to null, the effective level will be inherited from the parent.
	 */
	public void setLevel(Object logger, SeverityLevel sev);

	/**
	 * Check is the given level is enabled for the given logger.
	 */
	public boolean isEnabledFor(Object logger, SeverityLevel level);

	/**
	 * A method that should be used for better performance to set the root logger level.
	 * This level will be used when no configuration for the given module should
	 * be used. The implementor of the interface should remember the level in a variable
	 * so that it can efficiently decide if a message with given level should be logged
	 * for a Logger with name that was not explicitly configured.
	 */
	public void setRootLevel(SeverityLevel sev);


	/**
	 * A method that can be used to efficiently check if the given level is enabled
	 * for a Logger with a name that was not explicitly configured.
	 */
	public boolean isRootEnabledFor(SeverityLevel level);

	public String getName(Object logger);

	/**
	 * Create a listener to the changes in the properties targeted to the configuration of this backend.
	 * Note that in these properties other attributes may be used as well, therefore this listener should
	 * pull only the relevant ones.
	 */
	public IConfigurationListener createConfigurationListener(IResource configResource);
}
