package com.dorratra.introscope.spec.server.beans.tim;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The returned TimDataPushResult is Externalizable, so it travels back in the field order its
 * writeExternal sets.
 */
public interface ITimIOService extends IMessageService {
	/**
	 * Makes the tim call and send the message out.
	 * @param timId - The id of the TIM.
	 * @param vmId - The vm id.
	 * @param message - The message data to send.
	 * @param source - The source of the error message.
	 * @param error - The actual error message.
	 * @param returnMessage - Whether a message is to be returned to the request.
	 * @throws ConnectionException
	 */
	public TimDataPushResult sendDataToTIM(Long timId, String vmId, byte[] message, String source, String error, boolean returnMessage) throws ConnectionException;

}
