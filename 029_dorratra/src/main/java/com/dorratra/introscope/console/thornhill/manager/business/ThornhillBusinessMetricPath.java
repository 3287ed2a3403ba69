/*
 * Wraps an agent metric prefix for the business view and is the base of the process, transaction,
 * transaction-component and customer-experience path classes. Those subclasses reuse its segment
 * lookup and relative path, and replace its icon choice with alert-status variants.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillBusinessMetricPath extends ThornhillMetricPath implements IThornhillBusinessItem
{
    public ThornhillBusinessMetricPath(ThornhillMetricPathInternal agentMetricPrefix)
    {
        super(agentMetricPrefix);
    }

    /**
     * Segment 1 of the prefix is read as the business process name.
     */
    public String getBusinessProcessName()
    {
        return getAgentMetricPrefix().getSegment(1);
    }

    public String getToolTipText(String includeIcon)
    {
        return null;
    }
    
    @Override
    public void noticeIntrinsicsChanged(ESEResourceIntrinsics newIntrinsics)
    {
        super.noticeIntrinsicsChanged(newIntrinsics);
    }
    
    @Override
    public String getRelativePath()
    {
        // The path URL is reached through the metric prefix's agent prefix.
        return getMetricPrefix().getAgentMetricPrefix().getPathURL();
    }
    
    @Override
    public String getImageKey()
    {
        // Only data availability picks the icon at this level; there is no alert status here.
        if(hasDataAvailable())
        {
            return "Reporting_Metric_Path_Image";
        }
        
        return "Not_Reporting_Metric_Path_Image";
    }
    
    @Override
    public ItemType getType()
    {
        return BusinessMetricPathItemType.kBusinessMetricPathItemType;
    }
}
