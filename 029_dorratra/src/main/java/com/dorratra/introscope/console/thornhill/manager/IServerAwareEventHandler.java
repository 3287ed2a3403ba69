package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.util.event.BadEventException;

/**
 * Handles events arriving from the remote server.
 */
public interface IServerAwareEventHandler 
{
	/**
	 * Throws BadEventException when the server event cannot be handled as given.
	 */
	void IServerAwareEventHandler_handleRemoteServerEvent(ESEEvent serverEvent) 
		throws BadEventException;
}
