/*
 * Holds an agent's identity and its optional fully qualified host name. Equality, hashing and the
 * printed form use only the name, host and process, so two agents that differ only in the fully
 * qualified host name count as one.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmAgent;

import java.util.Objects;

/**
 * An agent of the APM model, identified by its name, host and process.
 */
public class Agent extends ABaseApmObject implements IApmAgent {

    private static final long serialVersionUID = 1L;

    private final String fName;
    private final String fHostName;
    private final String fProcessName;
    /**
     * Set after construction and null until then; it is not part of equals, hashCode or toString.
     */
    private String fFullyQualifiedHostName;

    public Agent(String name, String hostName, String processName) {
        fName = name;
        fHostName = hostName;
        fProcessName = processName;
    }

    public String getName() {
        return fName;
    }

    public String getHostName() {
        return fHostName;
    }

    public String getProcessName() {
        return fProcessName;
    }

    public String getFullyQualifiedHostName() {
        return fFullyQualifiedHostName;
    }

    public void setFullyQualifiedHostName(String fullyQualifiedHostName) {
        fFullyQualifiedHostName = fullyQualifiedHostName;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Agent)) {
            return false;
        }
        Agent agent = (Agent) other;
        return Objects.equals(fName, agent.fName) && Objects.equals(fHostName, agent.fHostName)
                && Objects.equals(fProcessName, agent.fProcessName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fName, fHostName, fProcessName);
    }

    /**
     * Joins host, process and name with bars; e.g. name "A", host "h" and process "p" print as
     * "h|p|A".
     */
    @Override
    public String toString() {
        return fHostName + "|" + fProcessName + "|" + fName;
    }
}
