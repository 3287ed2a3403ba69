package com.dorratra.introscope.agent.probe.net;

/**
 * Thrown when a managed socket stream cannot be made, e.g. without a socket monitor; the caller
 * then uses the stream unmanaged.
 */
public class ManagedStreamCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ManagedStreamCreationException() {
    super();
  }
}
