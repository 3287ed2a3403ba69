package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

/**
 * A sink handler that takes each call as method, interface version and parameters.
 */
public interface IRawMessageSink extends IMessageSink, IRawMethodHandler {
}
