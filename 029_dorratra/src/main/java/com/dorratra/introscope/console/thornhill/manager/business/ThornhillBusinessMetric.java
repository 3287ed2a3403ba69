/*
 * Wraps a single agent metric for the business view. It derives the business process name from
 * segment 1 of that metric and the relative path from the metric's attribute URL.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillBusinessMetric extends ThornhillMetric implements IThornhillBusinessItem
{
    public ThornhillBusinessMetric(ThornhillMetricInternal agentMetric)
    {
        super(agentMetric);
    }

    /**
     * Segment 1 holds the business process name; ThornhillBusinessMetricPath reads the same index
     * from its prefix.
     */
    public String getBusinessProcessName()
    {
        return getAgentMetric().getSegment(1);
    }
    
    /**
     * No tooltip is offered: the argument is ignored and null is returned.
     */
    public String getToolTipText(String includeIcon)
    {
        return null;
    }
    
    @Override
    public String getRelativePath()
    {
        return getAgentMetric().getAttributeURL();
    }
    
    @Override
    public ItemType getType()
    {
        return BusinessMetricItemType.kBusinessMetricItemType;
    }
}
