package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

/**
 * A publisher that is called with method, interface version and parameters; each call is sent to
 * the stream's subscribers.
 */
public interface IRawStreamPublisher extends IMessageStream, IRawMethodHandler {
}
