package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.naming.NameNotFoundException;

/**
 * Reads and writes the cross-process data of the current thread where one application server
 * platform keeps it.
 */
public interface IPlatformCrossProcessDataHelper {

	/**
	 * 0 if the helper can work in the current platform context.
	 */
	int isValidForPlatform() throws NameNotFoundException;

	/**
	 * 0 for WebLogic.
	 */
	int getPlatformType();

	boolean initialize(IModuleFeedbackChannel feedback);

	void teardown(IModuleFeedbackChannel feedback);

	/**
	 * The data of the current thread, created if there is none and createIfNotExist is true;
	 * otherwise null when there is none.
	 */
	SharedCrossProcessData getCurrentCrossProcessData(boolean createIfNotExist, IModuleFeedbackChannel feedback);

	void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback);
}
