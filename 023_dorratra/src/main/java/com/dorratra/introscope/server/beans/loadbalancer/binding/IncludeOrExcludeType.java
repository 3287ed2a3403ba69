/*
 * Holds the collector list used by both the include and the exclude section of an agent-collector
 * entry.
 */
package com.dorratra.introscope.server.beans.loadbalancer.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "includeOrExcludeType", propOrder =
{
        "collector"
})
public class IncludeOrExcludeType {

    protected List<CollectorType> collector;

    // Creates the list lazily and returns it live, so callers add collectors to it directly.
    public List<CollectorType> getCollector() {
        if (collector == null) {
            collector = new ArrayList<CollectorType>();
        }
        return this.collector;
    }

}
