package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.introscope.spec.common.bizrecording.BizTransactionRecordedComponent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * The server's callback of a business transaction recording session: the agent sends it each
 * recorded component.
 */
public interface IEMBizRecordingServiceCallback extends ICallback
{
	/**
	 * @param sessionId the recording session
	 * @param component the recorded request and response
	 */
	public void recordComponent(String sessionId, BizTransactionRecordedComponent component) throws ConnectionException;
}
