/*
 * Starts a Java agent from a launch.properties file whose path is the first ';'-separated field of
 * the agent argument string. It loads the properties and passes the file's canonical parent
 * directory to LauncherLogger.setup. It then hands control to either a multi-launcher or a
 * single-launcher algorithm and calls start on it. If the argument string is null or the file is
 * missing, the code logs a severe message and returns without starting anything.
 */
package com.ca.apm.introscope.launch;

import com.ca.apm.introscope.upgrade.ALauncherAlgorithm;
import com.ca.apm.introscope.upgrade.LauncherLogger;
import com.ca.apm.introscope.upgrade.MultiLauncherAlgorithm;
import com.ca.apm.introscope.upgrade.SingleLauncherAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class CustomAgentLauncher {
    
	private static Logger sLogger;

	public CustomAgentLauncher() {
	}

	static {
		sLogger = Logger.getLogger(CustomAgentLauncher.class.getName());
	}

    public static void premain(String agentArgs, Instrumentation inst)
			throws FileNotFoundException, IOException {
    	sLogger.info("Starting launcher at " + new Date());
		if (agentArgs == null) {
			sLogger.severe("No path to launch.properties given. Agent will not start.");
			return;
		}
		// Only the first field is read here, but the whole agentArgs string goes unchanged to
		// whichever algorithm is built below.
		String args[] = agentArgs.split(";");
		File launchPropertyFile = new File(args[0]);
		if (!launchPropertyFile.exists()) {
			sLogger.severe((new StringBuilder())
					.append("Cannot find file launch.properties at ")
					.append(args[0]).append(". Agent will not start.")
					.toString());
			return;
		}
		Properties launchProperties = new Properties();
		FileInputStream fistream = null;
		try {
			fistream = new FileInputStream(launchPropertyFile);
			launchProperties.load(fistream);
			LauncherLogger.setup(sLogger, launchPropertyFile.getParentFile()
					.getCanonicalPath(), launchProperties);
		} catch (FileNotFoundException e) {
			sLogger.severe("Cannot open file launch.properties. Agent will not start.");
			// The exception is rethrown after logging, so premain fails instead of returning
			// quietly, and the finally block still closes any stream that was opened.
			throw e;
		} finally {
		    if (fistream != null) {
		        fistream.close();
		    }
		}
		// Parsing yields true only for a case-insensitive "true". Any other value, or a missing
		// key, selects SingleLauncherAlgorithm.
		boolean multiLauncherEnabled = Boolean.parseBoolean(launchProperties
				.getProperty(
						"com.ca.apm.introscope.launch.agent.order.enabled",
						"false"));
		ALauncherAlgorithm launcherAlgo = null;
		if (multiLauncherEnabled)
			launcherAlgo = new MultiLauncherAlgorithm(agentArgs, inst,
					launchPropertyFile, sLogger);
		else
			launcherAlgo = new SingleLauncherAlgorithm(agentArgs, inst,
					launchPropertyFile, sLogger);
		launcherAlgo.start();
	}
}
