package com.dorratra.introscope.spec.agent.beans.bizrecording;

import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The agent's service through which the server starts and stops the recording of business
 * transactions.
 */
public interface IAgentBizRecordingService extends IMessageService
{
	/**
	 * @param sessionId the recording session
	 * @param ipFilter only requests from these addresses are recorded
	 * @param languageFilter only requests in these languages are recorded
	 * @param timeout how long the session lasts
	 * @param callback where the recorded transactions go
	 */
	public void startRecording(String sessionId, String ipFilter, String languageFilter, String timeout, EMBizRecordingCallbackWrapper callback)
		throws ConnectionException;

	public void stopRecording(String sessionId) throws ConnectionException;
}
