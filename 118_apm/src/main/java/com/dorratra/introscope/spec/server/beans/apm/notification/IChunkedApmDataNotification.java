package com.dorratra.introscope.spec.server.beans.apm.notification;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Callback for results that are delivered in chunks.
 * 
 */
public interface IChunkedApmDataNotification extends ICallback {

    /**
     * declares the call is complete. No more callbacks.
     *
     * @throws ConnectionException connection exception
     */
    void queryComplete() throws ConnectionException;

    /**
     * Reports back the exception.
     * 
     * @param theE Exception
     * @throws ConnectionException connection exception
     */
    void reportException(Exception theE) throws ConnectionException;


}
