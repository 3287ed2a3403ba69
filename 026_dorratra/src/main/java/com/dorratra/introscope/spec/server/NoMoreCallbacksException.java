/*
 * Signals that no further callbacks can be added; both constructors attach the same
 * "Unknown_Error" user message, and the second adds an internal message for diagnostics.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Exception thrown when no more callbacks can be added.
 */
public class NoMoreCallbacksException extends ESEException
{
  private static final long serialVersionUID = -845423841290987865L;

  public NoMoreCallbacksException()
  {
    super(new SimpleLocalizableMessage("Unknown_Error"));
  }

  public NoMoreCallbacksException(String internalMessage)
  {
    super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
  }
}
