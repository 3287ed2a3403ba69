package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

/**
 * Records events of one type: each becomes a transaction component that the agent sends to its
 * server.
 */
public interface EventRecorder
{
    /**
     * @return the type of the events (the resource of their components)
     */
    String getEventType();

    /**
     * Records an event that happens now, with the given parameters (the pairs of the event line).
     */
    void addEventData(Map eventData);

    /**
     * Records an event given as a component (with its time, duration, parameters and called
     * components).
     */
    void addEvent(TransactionComponentData event);
}
