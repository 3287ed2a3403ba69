package com.dorratra.util.feedback.backend;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.util.Properties;

/**
 * An implementation of IFeedbackBackend that does nothing.
 */
public class NoOpBackend implements IFeedbackBackend, NativeFeedbackBackendFactory {
	/**
	 * A single level for the whole backend, starting as OFF. It is volatile so that a setLevel on
	 * one thread is seen by the getters on other threads.
	 */
	private volatile SeverityLevel currentLevel = SeverityLevel.OFF;
	private static final NoOpBackend instance = new NoOpBackend();

	/**
	 * The single instance serves both as factory and as backend.
	 */
	public static NativeFeedbackBackendFactory getInstance() {
		return instance;
	}

	@Override
	public IFeedbackBackend getNativeFeedbackBackend() {
		return instance;
	}

	@Override
	public Object getLoggerByName(String aName) {
		// Every name maps to this one object, so a level set on any logger applies to all of them.
		return this;
	}

	/**
	 * Set the default global destination for all loggers if not configured otherwise. Use kDefaultToSystemOut for default.
	 */
	@Override
	public void setGlobalDefaults(String defaultDestination) {
		// no op backend doesn't care about the default output target
	}

	/**
	 * Set the global configuration Properties.
	 */
	@Override
	public void setGlobalConfiguration(Properties sAgentProperties) {
		// no op backend doesn't care about configuration
	}


	/**
	 * Apply the configuration.
	 * Note that sub-classes can permit the use of attributes that are specific to their implementation
	 */
	@Override
	public void configureFromProperties(Properties props) {
		// no op backend doesn't care about configuration
	}

	/**
	 * Check if the given Properties objects contain some logging configuration.
	 * Useful if you do not want to destroy other configurations.
	 */
	@Override
	public boolean containsLoggingConfiguration(Properties props) {
		// Never finds logging configuration, whatever the properties hold.
		return false;
	}

	/**
	 * Log the message to the logger
	 *
	 * @param logger logger to use to log - each logger may come from a different thread (lets see if we need synchronization)
	 * @param level severity level
	 * @param message Object that will be later converted to message by means of <code>toString()</code> (possibly called on an another thread)
	 * @param t throwable that is associated with log event (may be null)
	 */
	@Override
	public void log(Object logger, SeverityLevel level, Object message, Throwable t) {
		// no op backend doesn't log anything
	}

	@Override
	public SeverityLevel getEffectiveLevel(Object logger) {
		return currentLevel;
	}

	@Override
	public SeverityLevel getLevel(Object logger) {
		return currentLevel;
	}

	/**
	 * Set the level of this logger only. If set to null, the effective level will be inherited from the parent.
	 */
	@Override
	public void setLevel(Object logger, SeverityLevel sev) {
		// Stored as given, null included. There is no parent to inherit from, so after a null here
		// getLevel and getEffectiveLevel return null.
		currentLevel = sev;
	}

	/**
	 * Check is the given level is enabled for the given logger.
	 */
	@Override
	public boolean isEnabledFor(Object logger, SeverityLevel level) {
		// no op backend doesn't log anything
		return false;
	}

	/**
	 * A method that should be used for better performance to set the root logger level.
	 * This level will be used when no configuration for the given module should
	 * be used. The implementor of the interface should remember the level in a variable
	 * so that it can efficiently decide if a message with given level should be logged
	 * for a Logger with name that was not explicitly configured.
	 */
	@Override
	public void setRootLevel(SeverityLevel sev) {
		// no op backend doesn't care about the set levels
	}

	/**
	 * A method that can be used to efficiently check if the given level is enabled
	 * for a Logger with a name that was not explicitly configured.
	 */
	@Override
	public boolean isRootEnabledFor(SeverityLevel level) {
		// Answers true for every level, although isEnabledFor answers false. log discards the
		// message either way.
		return true;
	}

	@Override
	public String getName(Object logger) {
		return "NoOp";
	}

	@Override
	public IConfigurationListener createConfigurationListener(IResource cfgFile) {
		return new IConfigurationListener() {
			@Override
			public void onChange(IndexedProperties cfg) {
				// no op backend doesn't care about configuration
			}
		};
	}
}
