/*
 * Turns metric-clamp state changes into events. Each publish logs a clamp or unclamp message at
 * info level and, when a server connection is currently connected, queues a clamp command carrying
 * the threshold and current value. A single shared instance is used, and getInstance must be
 * called with an agent first, because it sets both the agent and the event source name that later
 * events carry. Each getInstance call replaces both values, so the last agent passed is the one in
 * effect.
 */
package com.dorratra.introscope.agent;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.agent.connection.AgentMetricClampCommand;
import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;

public class AgentEventPublisher {


    private static final String kAgentMetricClampEventType = "introscope.agent.metricClamp";

    /**
     * Static and shared by all callers. It starts as a placeholder and is overwritten with the
     * agent name on every getInstance call.
     */
    private static String fAgentMetricClampEventSource = "<AgentName>";

    private static final String EVENT_METRIC_CLAMP_MSG = "CLAMP EVENT: Agent was not clamped before; New metric has been created and agent has hit the metric clamp.";

    private static final String EVENT_METRIC_UNCLAMP_MSG = "UNCLAMP EVENT: Agent was clamped before; Metric ageing occured or metric clamp size is increased, now agent is not clamped anymore.";

    public static final byte EVENT_METRIC_CLAMPED = 1;

    public static final byte EVENT_METRIC_UNCLAMPED = 2;
    
    private static AgentEventPublisher instance = new AgentEventPublisher();

    /**
     * Volatile so that a thread calling publishClampEvent sees the agent set by getInstance on
     * another thread.
     */
    private volatile IAgent fAgent;
    
    /**
     * Serializes additions to the command queue when several threads publish at the same time.
     */
    final Object lock = new Object();


    private AgentEventPublisher() {
    }


    /**
     * agent must be non-null, because its name is read here. Calling this replaces the agent and
     * source name seen by every existing user of the shared instance.
     */
    public static AgentEventPublisher getInstance(IAgent agent) {
        instance.fAgent = agent;
        fAgentMetricClampEventSource = agent.IAgent_getName();
        return instance;
    }
    
    

    /**
     * isClamped chooses the message: true selects the clamp text and false the unclamp text. The
     * threshold and currValue go into the event unchanged.
     */
    public void publishClampEvent(int threshold, int currValue, boolean isClamped) {
        AgentMonitorEventContext eventContext = null;
        
            // Any Exception, such as the NullPointerException raised when getInstance was never
            // called, ends the call silently; Errors still propagate.
            try {
                AgentMonitorEventContext.Builder eventContextBuilder = new AgentMonitorEventContext.Builder(
                                                                                                            fAgentMetricClampEventSource,
                                                                                                            kAgentMetricClampEventType,
                                                                                                            threshold,
                                                                                                            currValue);
                if (isClamped) {
                    eventContext = eventContextBuilder.context(EVENT_METRIC_CLAMP_MSG).build();
                    // The local info log is written whether or not a server is connected.
                    fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_CLAMP_MSG);
                } else {
                    eventContext = eventContextBuilder.context(EVENT_METRIC_UNCLAMP_MSG).build();
                    fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_UNCLAMP_MSG);
                }
                
                if (eventContext != null) {
                    IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
                    // The command is queued only while a server is connected. When no server is
                    // connected, the event is not kept for later, and only the info log above
                    // records it.
                    if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()) {
                        IAgentBridgeCommand command = new AgentMetricClampCommand(eventContext);
                        synchronized (lock) {
                            manager.addToCommandQueue(command);
                        }
                    }
                } else {
                    // Reached only when build() returns null; in that case a warning is logged and
                    // nothing is sent.
                    fAgent.IAgent_getModuleFeedback().warn("Could not build event context to generate the metric clamp/unclamp events.");
                }
            } catch (Exception e) {
            }
    }
}
