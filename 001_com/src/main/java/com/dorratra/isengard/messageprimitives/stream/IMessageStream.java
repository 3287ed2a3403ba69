package com.dorratra.isengard.messageprimitives.stream;

/**
 * Marks the handlers of a stream subscription. A handler implements the interface the stream
 * publishes, or takes the calls raw as an IRawMethodHandler.
 */
public interface IMessageStream {
}
