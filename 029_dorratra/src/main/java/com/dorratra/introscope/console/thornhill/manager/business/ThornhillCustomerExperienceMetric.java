/*
 * Business metric that can also hold a reference to a source Metric, set by setSourceTESSMetric
 * and returned by getTESSMetric. Its name, path, type and tooltip behave as in
 * ThornhillBusinessMetric.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillCustomerExperienceMetric extends ThornhillBusinessMetric
{
    /**
     * Null until setSourceTESSMetric is called; getTESSMetric returns whatever was last set,
     * including null.
     */
    private Metric fSourceMetric;
    
    public ThornhillCustomerExperienceMetric(ThornhillMetricInternal agentMetric)
    {
        super(agentMetric);
    }

    @Override
    public String getBusinessProcessName()
    {
        // Same segment 1 lookup as the superclass.
        return getAgentMetric().getSegment(1);
    }
    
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
    
    public void setSourceTESSMetric(Metric sourceMetric)
    {
        fSourceMetric = sourceMetric;
    }
    
    public Metric getTESSMetric()
    {
        return fSourceMetric;
    }
}
