/*
 * Content type of the "loadbalancing" document: a repeated agent-collector element, kept as a list
 * of AgentCollectorType.
 */
package com.dorratra.introscope.server.beans.loadbalancer.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loadbalancingType",
        propOrder =
        {
                "agentCollector"
        })
public class LoadbalancingType {

    @XmlElement(name = "agent-collector")
    protected List<AgentCollectorType> agentCollector;

    // Never returns null. A missing list is created empty, and the returned list is the stored
    // one, so additions persist.
    public List<AgentCollectorType> getAgentCollector() {
        if (agentCollector == null) {
            agentCollector = new ArrayList<AgentCollectorType>();
        }
        return this.agentCollector;
    }

}
