/*
 * The server's stand-in: the event manager of the server (not in this repo), which gives consoles the full events
 * (transaction traces) whose headers they hold. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers IEventManager.getEventData (through {@link PartialService}) from the traces that
 * {@link TransactionTraceService} handed to consoles under their "Trace ID".
 */
final class EventManagerService {

	private final TransactionTraceService fTraces;

	EventManagerService(TransactionTraceService traces) {
		fTraces = traces;
	}

	IEventData getEventData(String eventIdentifier) throws QueryException {
		IEventData event = fTraces.getTrace(eventIdentifier);
		if (event == null) {
			throw new QueryException("No event " + eventIdentifier, null);
		}
		return event;
	}

	/**
	 * @return each identifier's event, or the exception that tells it is not known
	 */
	Map getEventData(String[] eventIdentifiers) {
		Map<String, Object> events = new HashMap<String, Object>();
		for (String identifier : eventIdentifiers) {
			try {
				events.put(identifier, getEventData(identifier));
			} catch (QueryException e) {
				events.put(identifier, e);
			}
		}
		return events;
	}
}
