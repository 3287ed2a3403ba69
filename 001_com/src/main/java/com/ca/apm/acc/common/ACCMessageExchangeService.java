package com.ca.apm.acc.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The ACC side of the ACC messaging.
 */
public interface ACCMessageExchangeService extends IMessageService {

    /**
     * Register a controller with its callback.
     *
     * @param fromDescription The description of the controller.
     * @param callback The callback.
     */
    void registerController(String fromDescription, ControllerCallback callback) throws ConnectionException, BadMessageException;

    /**
     * Sends a message from the adapter described by fromAdapterDescription. It declares the same
     * exceptions as registerController.
     */
    void sendMessage(String fromAdapterDescription, ACCMessage message) throws ConnectionException, BadMessageException;

}
