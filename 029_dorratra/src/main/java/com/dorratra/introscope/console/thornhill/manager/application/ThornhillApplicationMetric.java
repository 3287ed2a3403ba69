/*
 * Metric leaf under an application that wraps a ThornhillMetric. It reports its application name
 * as segment 1 of the agent metric, its relative path as that metric's attribute URL, and its item
 * type as the application-metric type. Its tooltip is always null.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillApplicationMetric extends ThornhillMetric implements IThornhillApplicationItem
{
    public ThornhillApplicationMetric(ThornhillMetricInternal metricInternal)
    {
        super(metricInternal);
    }
    
    public String getApplicationName()
    {
        return this.getAgentMetric().getSegment(1);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem#getToolTipText(java.lang.String)
     */
    @SuppressWarnings("nls")
    @Override
    public String getToolTipText(String toolkitID)
    {
    	return null;
     }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.application.IThornhillApplicationItem#getRelativePath()
	 */
	public String getRelativePath()
	{
		return this.getAgentMetric().getAttributeURL();
	}
	
	@Override
	public ItemType getType()
	{
		return ApplicationMetricItemType.kApplicationMetricItemType;
	}
}
