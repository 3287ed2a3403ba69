package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

/**
 * A pipe handler that takes each call as method, interface version and parameters.
 */
public interface IRawMessagePipeData extends IMessagePipeData, IRawMethodHandler {
}
