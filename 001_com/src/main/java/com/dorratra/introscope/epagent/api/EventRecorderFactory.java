package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the event recorder of each event type. The events go to the agent's event queue;
 * while no agent is available they are dropped (as the agent API's recorders drop data then).
 */
public final class EventRecorderFactory
{
    private static final Map sRecorders = new HashMap();

    private EventRecorderFactory()
    {
    }

    public static synchronized EventRecorder getEventRecorder(String eventType)
    {
        EventRecorder recorder = (EventRecorder) sRecorders.get(eventType);
        if (recorder == null)
        {
            recorder = new AgentEventRecorder(eventType);
            sRecorders.put(eventType, recorder);
        }
        return recorder;
    }

    private static final class AgentEventRecorder implements EventRecorder
    {
        private final String fEventType;

        AgentEventRecorder(String eventType)
        {
            fEventType = eventType;
        }

        public String getEventType()
        {
            return fEventType;
        }

        public void addEventData(Map eventData)
        {
            addEvent(new TransactionComponentData(fEventType, System.currentTimeMillis(), 0, new HashMap(eventData)));
        }

        public void addEvent(TransactionComponentData event)
        {
            if (event == null)
            {
                return;
            }
            try
            {
                AgentShim.getAgent().IAgent_queueEvent(event);
            }
            catch (AgentNotAvailableException e)
            {
                // no agent to send it to
            }
        }
    }
}
