package com.dorratra.introscope.clws;

/**
 * Handles exceptions raised by command-line tools.
 */
public interface IExceptionHandler {

	void handleException(Exception e);
}
