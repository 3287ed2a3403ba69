/*
 * Turns application-level failure notifications into error reports on the feedback channel given
 * at construction; shutdownServer only reports that a restart is needed and stops nothing itself.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class DefaultApplicationNotification implements IApplicationNotification {
	private IModuleFeedbackChannel fFeedback;

	public DefaultApplicationNotification(IModuleFeedbackChannel feedback) {
		// Not null-checked here, so a null channel fails with a NullPointerException at the first
		// report.
		fFeedback = feedback;
	}

	/*
	 * @see com.dorratra.isengard.postoffice.IApplicationNotification#reportUnrecoverableException(
	 * java.lang.Throwable)
	 */
	public void reportUnrecoverableException(Throwable t) {
		// The throwable is passed along so the channel receives the cause with the message.
		getFeedbackChannel().error("Application unrecoverable exception reported: ", t);
	}

	/*
	 * @see com.dorratra.isengard.postoffice.IApplicationNotification#shutdownServer()
	 */
	public void shutdownServer() {
		getFeedbackChannel().error("Application should restart...");
	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

}
