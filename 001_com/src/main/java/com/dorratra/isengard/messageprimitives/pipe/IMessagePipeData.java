package com.dorratra.isengard.messageprimitives.pipe;

/**
 * Base interface of the interfaces called through a pipe. Each method must declare
 * ConnectionException; its calls are delivered one way and in order.
 */
public interface IMessagePipeData {
}
