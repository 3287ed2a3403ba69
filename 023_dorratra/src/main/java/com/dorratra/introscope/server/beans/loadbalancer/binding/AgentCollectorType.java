/*
 * Binds one agent-collector entry: a name attribute, a list of agent-specifier strings, and
 * optional include and exclude sections that each list collectors. JAXB maps the fields in the
 * order agent-specifier, include, exclude.
 */
package com.dorratra.introscope.server.beans.loadbalancer.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "agent-collectorType",
        propOrder =
        {
                "agentSpecifier",
                "include",
                "exclude"
        })
public class AgentCollectorType {

    // Each string becomes its own repeated agent-specifier element. The list can only be reached
    // through the lazy getter below.
    @XmlElement(name = "agent-specifier", required = true)
    protected List<String> agentSpecifier;
    protected IncludeOrExcludeType include;
    protected IncludeOrExcludeType exclude;
    @XmlAttribute(name = "name")
    protected String name;

    // Builds the list on first use and returns the live instance, so adding to it changes this
    // object. There is no setter.
    public List<String> getAgentSpecifier() {
        if (agentSpecifier == null) {
            agentSpecifier = new ArrayList<String>();
        }
        return this.agentSpecifier;
    }

    public IncludeOrExcludeType getInclude() {
        return include;
    }

    public void setInclude(IncludeOrExcludeType value) {
        this.include = value;
    }

    public IncludeOrExcludeType getExclude() {
        return exclude;
    }

    public void setExclude(IncludeOrExcludeType value) {
        this.exclude = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
