package com.dorratra.isengard.messageprimitives.sink;

/**
 * Base interface of sink interfaces: publishers call their methods one way and the sink's handler
 * receives the calls. Each method must declare ConnectionException.
 */
public interface IMessageSink {
}
