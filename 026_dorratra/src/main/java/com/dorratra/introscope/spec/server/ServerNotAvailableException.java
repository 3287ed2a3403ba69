package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown by a client when it has no working connection to the server, or the server could not be
 * reached for a call.
 */
public class ServerNotAvailableException extends ESEException {
	private static final long serialVersionUID = 1L;

	public ServerNotAvailableException() {
		super(new SimpleLocalizableMessage("Server_Not_Available_Error"));
	}

	/**
	 * @param cause the failure of the connection or of the call
	 */
	public ServerNotAvailableException(Throwable cause) {
		super(cause, new SimpleLocalizableMessage("Server_Not_Available_Error"));
	}
}
