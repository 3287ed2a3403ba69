/*
 * Hands out named SystemOutFeedbackChannel objects from one shared backend and keeps their
 * severity levels in line with property settings. getLoggerByName creates and caches one channel
 * per name, then sets its level from the current prefix list or the inherited root level.
 * configureFromProperties rebuilds that list, swaps it in, then reapplies levels to every cached
 * channel. The remaining methods cast the opaque logger object back to a channel and delegate to
 * it.
 */
package com.dorratra.util.feedback.backend;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class SystemOutBackend extends PropertyConfigurableBackend implements
		NativeFeedbackBackendFactory {
	/**
	 * Pairs a logger-name prefix with its level and serves as the element type of the config list.
	 */
	private static class ConfigEntry implements Map.Entry<String, SeverityLevel> {
		String key;
		SeverityLevel value;

		ConfigEntry(String key, SeverityLevel value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public SeverityLevel getValue() {
			return value;
		}

		@Override
		public SeverityLevel setValue(SeverityLevel value) {
			this.value = value;
			return value;
		}
	}

	/**
	 * Built eagerly, and the constructor is private, so getInstance and getNativeFeedbackBackend
	 * both return this one object.
	 */
	private static final SystemOutBackend instance = new SystemOutBackend();
	/**
	 * Read by getLoggerByName and walked in full by configureFromProperties, which reapplies
	 * levels to every cached channel.
	 */
	private final ConcurrentMap<String, SystemOutFeedbackChannel> loggers = new ConcurrentHashMap<String, SystemOutFeedbackChannel>();
	/**
	 * Null until configureFromProperties first runs. That method replaces the whole list rather
	 * than editing it, so a reader sees either the old list or the new one.
	 */
	private final AtomicReference<List<Map.Entry<String, SeverityLevel>>> config = new AtomicReference<List<Entry<String, SeverityLevel>>>();

	private SystemOutBackend() {
	}

	public static NativeFeedbackBackendFactory getInstance() {
		return instance;
	}

	@Override
	public IFeedbackBackend getNativeFeedbackBackend() {
		return instance;
	}

	@Override
	public Object getLoggerByName(String name) {
		SystemOutFeedbackChannel logger = loggers.get(name);
		if (logger == null) {
			logger = new SystemOutFeedbackChannel(name);
			// If two threads race, putIfAbsent keeps the first stored channel and the other thread
			// adopts it, so each name ends up with one channel.
			SystemOutFeedbackChannel existing = loggers.putIfAbsent(name,
					logger);
			if (existing != null) {
				logger = existing;
			}
			// The level is resolved only when a channel is created; later config changes reach it
			// through the loop in configureFromProperties. A null level leaves the channel's own
			// setting.
			SeverityLevel level = getEffectiveLevelForLogger(name);
			if (level != null) {
				logger.setLevel(level, null);
			}
		}
		return logger;
	}

	/**
	 * Config is sorted longest key first, so the first prefix match is the most specific one.
	 * Example: with keys "com" and "com.dorratra", "com.dorratra.io" gets the "com.dorratra" level. The match
	 * is a plain startsWith, so the key "com.wi" also matches "com.dorratra". With no config yet, or
	 * no match, the inherited rootLevel is used.
	 */
	private SeverityLevel getEffectiveLevelForLogger(String name) {
		List<Entry<String, SeverityLevel>> currentConfig = config.get();
		if (currentConfig == null) {
			return rootLevel;
		}
		for (int i = 0; i < currentConfig.size(); i++) {
			Entry<String, SeverityLevel> entry = currentConfig.get(i);
			if (name.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return rootLevel;
	}

	@Override
	public void configureFromProperties(Properties properties) {
		@SuppressWarnings("unchecked")
		Enumeration<String> e = (Enumeration<String>) properties
				.propertyNames();
		List<Map.Entry<String, SeverityLevel>> levelProps = new ArrayList<Map.Entry<String, SeverityLevel>>();
		while (e.hasMoreElements()) {
			String attribute = e.nextElement();
			if (attribute.startsWith(levelPropertyPrefix)) {
				// The rest of the property name after the inherited prefix is the logger-name
				// prefix. The value is trimmed and upper-cased before lookup, so its case and
				// surrounding spaces do not matter.
				String name = attribute.substring(levelPropertyPrefix.length());
				name = name.trim();
				String level = properties.getProperty(attribute);
				level = level.trim().toUpperCase();
				SeverityLevel l = SeverityLevel.getLevelByName(level);
				// The name "root" sets the inherited root level and is kept out of the prefix
				// list.
				if (name.equals("root")) {
					setRootLevel(l);
				} else {
					levelProps.add(new ConfigEntry(name, l));
				}
				// A channel whose name equals the key gets the level at once; the final loop
				// recomputes every cached channel anyway.
				SystemOutFeedbackChannel logger = loggers.get(name);
				if (logger != null) {
					logger.setLevel(l, null);
				}
			}
		}
		// Sorts keys by length, longest first, for example "a.b.c", then "a.b", then "a". Keys of
		// equal length keep their order because Collections.sort is stable.
		Collections.sort(levelProps,
				new Comparator<Map.Entry<String, SeverityLevel>>() {
					@Override
					public int compare(Entry<String, SeverityLevel> e1,
							Entry<String, SeverityLevel> e2) {
						return e2.getKey().length() - e1.getKey().length();
					}
				});
		// The list is published before the loop so that getEffectiveLevelForLogger resolves levels
		// against it.
		config.set(levelProps);
		for (String loggerName : loggers.keySet()) {
			SeverityLevel level = getEffectiveLevelForLogger(loggerName);
			loggers.get(loggerName).setLevel(level, null);
		}
	}

	private SystemOutFeedbackChannel getLogger(Object obj) {
		return (SystemOutFeedbackChannel) obj;
	}

	@Override
	public void log(Object logger, SeverityLevel level, Object message,
			Throwable t) {
		getLogger(logger).log(level, (String) message, t);
	}

	@Override
	public SeverityLevel getEffectiveLevel(Object logger) {
		return getLogger(logger).getEffectiveLevel(null);
	}

	@Override
	public SeverityLevel getLevel(Object logger) {
		return getLogger(logger).getLevel(null);
	}

	@Override
	public void setLevel(Object logger, SeverityLevel level) {
		getLogger(logger).setLevel(level, null);
	}

	@Override
	public boolean isEnabledFor(Object logger, SeverityLevel level) {
		// Compares against the channel's own level, not its effective level; it is enabled unless
		// that level isLessThan the requested one.
		SeverityLevel currentLevel = getLevel(logger);
		return !currentLevel.isLessThan(level);
	}

	@Override
	public String getName(Object logger) {
		return getLogger(logger).getModuleName();
	}

	// no operation defaults...
	@Override
	public void setAppender(Object logger, String appenderName) {
	}

	@Override
	public void setRootAppender(String appenderName) {
	}
}
