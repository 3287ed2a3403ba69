package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.logging.Logger;

/**
 * The algorithm of a Launcher that is the only one in its JVM: it applies a pending update and
 * then starts the Agent.
 */
public class SingleLauncherAlgorithm extends ALauncherAlgorithm {

	/**
	 * @see ALauncherAlgorithm#ALauncherAlgorithm(String, Instrumentation, File, Logger)
	 */
	public SingleLauncherAlgorithm(String agentArgs, Instrumentation inst, File launchPropertyFile,
			Logger logger) throws FileNotFoundException, IOException {
		super(agentArgs, inst, launchPropertyFile, logger);
	}

	/**
	 * Applies the pending update, if any, without an update marker, since no other Launcher in
	 * this JVM shares the Agent directory.
	 * 
	 * @return <code>false</code> only when a failed update leaves no Agent that can start.
	 */
	@Override
	protected boolean onStart() {
		boolean start = true;
		if (getUpdateInfo().isRequestingUpdate()) {
			start = (update(false) != UpdateStatusType.FAILED_DONT_START);
		}
		return start;
	}
}
