package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up the logging of the Launcher: its messages also go to a log file in the Agent's log
 * directory, at the level that launch.properties gives.
 */
public final class LauncherLogger {

	/**
	 * The name of the Launcher's log file in the log directory.
	 */
	public static final String kLogFileName = "AgentLauncher.log";

	/** Prevents instantiation. */
	private LauncherLogger() {
	}

	/**
	 * Adds a handler that writes to <code>AgentLauncher.log</code> in the log directory
	 * (<code>com.ca.apm.introscope.launch.agent.log</code>, default <code>logs</code>, relative
	 * to the Agent directory) and sets the level (<code>com.ca.apm.introscope.launch.log.level</code>,
	 * default <code>INFO</code>). When the log file cannot be opened, the messages still reach
	 * the console.
	 * 
	 * @param logger the Launcher's logger.
	 * @param agentDir the Agent directory, the one holding launch.properties.
	 * @param launchProperties the Launcher's properties.
	 */
	public static void setup(Logger logger, String agentDir, Properties launchProperties) {
		Level level = Level.INFO;
		try {
			level = Level.parse(launchProperties.getProperty(
					"com.ca.apm.introscope.launch.log.level", "INFO").trim());
		} catch (IllegalArgumentException e) {
			logger.warning("Invalid launcher log level, using INFO.");
		}
		logger.setLevel(level);

		// A second launcher in the same JVM shares this logger and its file.
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof FileHandler) {
				return;
			}
		}

		File logDir = new File(launchProperties.getProperty(
				"com.ca.apm.introscope.launch.agent.log", "logs"));
		if (!logDir.isAbsolute()) {
			logDir = new File(agentDir, logDir.getPath());
		}
		if (!logDir.isDirectory() && !logDir.mkdirs()) {
			logger.warning("Cannot create launcher log directory " + logDir);
			return;
		}
		try {
			FileHandler handler = new FileHandler(new File(logDir, kLogFileName).getPath(), true);
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(level);
			logger.addHandler(handler);
		} catch (IOException e) {
			logger.warning("Cannot open launcher log file in " + logDir + ": " + e.getMessage());
		}
	}
}
