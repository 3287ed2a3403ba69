package com.ca.apm.acc.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * All messaging with the controller is initiated by the controller.
 */
public interface ControllerServiceCallback extends ICallback {

    /**
     * Directs the ACC to start its operation.
     */
    void startOperation() throws ConnectionException;

    /**
     * Directs the ACC to stop its operation.
     */
    void stopOperation() throws ConnectionException;

    /**
     * The client delivered a message to the controller.
     *
     * @param accMessage The delivered message.
     */
    void messageForController(ACCMessage accMessage) throws ConnectionException;

}
