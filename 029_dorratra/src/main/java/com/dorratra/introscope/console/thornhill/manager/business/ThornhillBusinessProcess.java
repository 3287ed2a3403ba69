/*
 * A business process node in the business view, identified by its process name rather than its
 * path. The name comes either from segment 1 of the agent prefix or from the constructor argument,
 * and it drives every name accessor, toString, equality and hashing. An alert status pushed in
 * through noticeAlertStatusChanged is combined with data availability to pick the tree icon.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.metric.MetricPrefix;

public class ThornhillBusinessProcess extends ThornhillBusinessMetricPath implements IThornhillBusinessItem
{
    private String fBusinessProcessName;
    /**
     * Starts at 0, which getImageKey shows as the unknown icon until a status is delivered.
     */
    private int fAlertStatus = 0;

    public ThornhillBusinessProcess(ThornhillMetricPathInternal agentMetricPrefix)
    {
        super(agentMetricPrefix);

        String tempName =  getAgentMetricPrefix().getSegment(1);
        fBusinessProcessName = tempName;
    }

    /**
     * Uses the given name instead of the prefix segment, so the display name and identity need not
     * match the path.
     */
    public ThornhillBusinessProcess(ThornhillMetricPathInternal agentMetricPrefix, String name)
    {
        super(agentMetricPrefix);

        fBusinessProcessName = name;
    }

    public String getName()
    {
        return fBusinessProcessName;
    }
    
    public int getAlertStatus()
    {
        return fAlertStatus;
    }
    
    /**
     * Only stores the value; the new icon appears the next time getImageKey is called.
     */
    public void noticeAlertStatusChanged(int alertStatus)
    {
        fAlertStatus = alertStatus;
    }
    
    @Override
    public String getSimpleName()
    {
        return fBusinessProcessName;
    }
    
    @Override
    public String getFullName()
    {
        return fBusinessProcessName;
    }
    
    public MetricPrefix getMetricPath()
    {
        return super.getMetricPrefix();
    }
    
    @Override
    public String getToolTipText(String includeIcon)
    {
        return null;
    }

    public boolean isValid()
    {
        return true;
    }
    
    @Override
    public String getRelativePath()
    {
        return getMetricPrefix().getAgentMetricPrefix().getPathURL();
    }
    
    @Override
    public String getImageKey()
    {
        String imageKey;
        
        // With no data, the status is ignored. With data, status 2 gives the caution icon and -1
        // gives the down icon; 0 or any value above 3 falls through to the plain recording icon.
        if(hasDataAvailable())
        {
            if (fAlertStatus == 1) // "Normal"
            {
                imageKey = "Reporting_Connected_Recording_Normal_BP_Image";
            }
            else if (fAlertStatus == 2) // "Caution"
            {
                imageKey = "Reporting_Connected_Recording_Caution_BP_Image";
            }
            else if (fAlertStatus == 3) // "Danger"
            {
                imageKey = "Reporting_Connected_Recording_Danger_BP_Image";
            }
            else if (fAlertStatus < 0) // "Down"
            {
                imageKey = "Reporting_Connected_Recording_Down_BP_Image";
            }
            else // "Unknown"
            {
                imageKey = "Reporting_Connected_Recording_BP_Image";
            }
        }
        else
        {
            imageKey = "Not_Reporting_Connected_NotRecording_BP_Image";
        }
        
        return imageKey;
    }
    
    @Override
    public int hashCode()
    {
        // Same scheme as AThornhillBusinessItem, so the hash depends only on the process name; a
        // null name hashes to 629.
        int retValue = 17;

        long tempId = 0;
        if (null != fBusinessProcessName)
        {
            tempId = fBusinessProcessName.hashCode();
        }
        retValue = retValue * 37 + (int) (tempId ^ (tempId >>> 32));

        return retValue;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Equal to another process, to any AThornhillBusinessItem, or to a String, whenever the
        // name text matches.
        boolean retValue = false;
        
        if(this == obj)
        {
            retValue = true;
        }
        else if(obj instanceof ThornhillBusinessProcess)
        {
            retValue = fBusinessProcessName.equals(((ThornhillBusinessProcess)obj).getName());
        }
        else if(obj instanceof AThornhillBusinessItem)
        {
            retValue = fBusinessProcessName.equals(((AThornhillBusinessItem)obj).getName());
        }
        else if(obj instanceof String)
        {
            retValue = fBusinessProcessName.equals((String)obj);
        }
        
        return retValue;
    }
    
    @Override
    public String toString()
    {
        return fBusinessProcessName;
    }
}
