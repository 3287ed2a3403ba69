package com.dorratra.apm.model.data;

/**
 * The agent that reported a vertex: its name, the process it runs in and its host.
 */
public interface IApmAgent extends IBaseApmObject {

    String getName();

    String getProcessName();

    String getHostName();

    String getFullyQualifiedHostName();

    void setFullyQualifiedHostName(String fullyQualifiedHostName);
}
