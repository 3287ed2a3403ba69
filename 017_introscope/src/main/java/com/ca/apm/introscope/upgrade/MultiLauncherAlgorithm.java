package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The algorithm of one of several Launchers that share an Agent directory. They take their turn in
 * the order the JVM starts them: the first one that finds the Agent not yet started applies a
 * pending update under the update marker and starts the Agent; the later ones don't start it again.
 */
public class MultiLauncherAlgorithm extends ALauncherAlgorithm {

	/**
	 * @see ALauncherAlgorithm#ALauncherAlgorithm(String, Instrumentation, File, Logger)
	 */
	public MultiLauncherAlgorithm(String agentArgs, Instrumentation inst, File launchPropertyFile,
			Logger logger) throws FileNotFoundException, IOException {
		super(agentArgs, inst, launchPropertyFile, logger);
	}

	/**
	 * Waits for an update by another Launcher to finish, then applies the pending update, if any.
	 * 
	 * @return <code>false</code> when another Launcher has already started the Agent, or when no
	 *         Agent can start.
	 */
	@Override
	protected boolean onStart() {
		if (Boolean.getBoolean("com.ca.apm.introscope.launch.agent.started")) {
			log(Level.INFO, "The Agent was already started by another Launcher (order " + getOrder() + ").");
			return false;
		}
		if (!waitForOngoingUpdate()) {
			return false;
		}
		boolean start = true;
		if (getUpdateInfo().isRequestingUpdate()) {
			start = (update(true) != UpdateStatusType.FAILED_DONT_START);
		}
		return start;
	}
}
