/*
 * Declares a message service with one sendMessage call that takes a message type, a raw HashMap of
 * properties and an explicit publish scope.
 */
package com.dorratra.introscope.spec.server.beans.tess.messages;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.HashMap;

public interface ITessMessagePublisherReverseProxyService extends IMessageService {

    public void sendMessage(int messageType, HashMap messageProperties, int publishScope) throws ConnectionException;

}
