/*
 * Holds one agent health event as thirteen strings. They are set once by the constructor and only
 * read through getters afterwards. toString gives a short form for logs. Nothing is checked or
 * parsed here, so a null or empty value passes through as it is.
 */
package com.ca.apm.agent.apmservices.client.sustainability;

/**
 * An event about the agent's own health that the event service (Jarvis) ingests: what happened
 * (message, reason, severity, timestamp), which component and agent it concerns, a unique id, and
 * where the agent runs (environment, cluster, pod, namespace).
 */
public class SustainabilityEvent {

    /**
     * All fields are final, so an event never changes after construction.
     */
    private final String message;
    private final String reason;
    private final String timeStamp;
    private final String involvedComponent;
    private final String agent;
    private final String source;
    private final String severity;
    private final String eventUniqueId;
    private final String agentSource;
    private final String environment;
    private final String clusterName;
    private final String podName;
    private final String namespace;

    /**
     * All thirteen parameters are Strings, so passing two of them in the wrong order still
     * compiles. Callers must keep this order: message, reason, timestamp, component, agent,
     * source, severity, id, agent source, environment, cluster, pod, namespace.
     */
    public SustainabilityEvent(String message, String reason, String timeStamp, String involvedComponent, String agent,
            String source, String severity, String eventUniqueId, String agentSource, String environment,
            String clusterName, String podName, String namespace) {
        this.message = message;
        this.reason = reason;
        this.timeStamp = timeStamp;
        this.involvedComponent = involvedComponent;
        this.agent = agent;
        this.source = source;
        this.severity = severity;
        this.eventUniqueId = eventUniqueId;
        this.agentSource = agentSource;
        this.environment = environment;
        this.clusterName = clusterName;
        this.podName = podName;
        this.namespace = namespace;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getInvolvedComponent() {
        return involvedComponent;
    }

    public String getAgent() {
        return agent;
    }

    public String getSource() {
        return source;
    }

    public String getSeverity() {
        return severity;
    }

    public String getEventUniqueId() {
        return eventUniqueId;
    }

    public String getAgentSource() {
        return agentSource;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getPodName() {
        return podName;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        // Prints only message, reason, severity, eventUniqueId and agent, leaving out the
        // timestamp and the location fields. A null field shows as "null".
        return "SustainabilityEvent [message=" + message + ", reason=" + reason + ", severity=" + severity
                + ", eventUniqueId=" + eventUniqueId + ", agent=" + agent + "]";
    }
}
