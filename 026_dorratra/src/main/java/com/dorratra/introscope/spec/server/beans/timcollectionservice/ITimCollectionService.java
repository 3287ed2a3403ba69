/*
 * Declares a message service whose single call returns a TimCollectionServiceBean and may fail
 * with ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.timcollectionservice;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface ITimCollectionService extends IMessageService {

    public TimCollectionServiceBean getTimCollectionService() throws ConnectionException;

}
