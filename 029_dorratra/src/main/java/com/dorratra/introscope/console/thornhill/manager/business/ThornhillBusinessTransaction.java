/*
 * Business transaction path node that adds an alert status to ThornhillBusinessMetricPath.
 * noticeAlertStatusChanged stores the status, and getImageKey combines it with data availability
 * to pick one of the BT icons. The transaction name is read from segment 2 of the agent prefix,
 * one index after the process name in segment 1.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;

public class ThornhillBusinessTransaction extends ThornhillBusinessMetricPath
{
    /**
     * 0 until updated, which shows as the plain recording icon.
     */
    private int fAlertStatus = 0;

    public ThornhillBusinessTransaction(ThornhillMetricPathInternal agentMetricPrefix)
    {
        super(agentMetricPrefix);
    }
    
    public int getAlertStatus()
    {
        return fAlertStatus;
    }
    
    public void noticeAlertStatusChanged(int alertStatus)
    {
        fAlertStatus = alertStatus;
    }
    
    @Override
    public String getImageKey()
    {
        String imageKey;
        
        // No data overrides any status. With data, 1 to 3 map to normal, caution and danger,
        // negatives map to down, and 0 or values above 3 map to the plain icon.
        if(hasDataAvailable())
        {
            if (fAlertStatus == 1) // "Normal"
            {
                imageKey = "Reporting_Connected_Recording_Normal_BT_Image";
            }
            else if (fAlertStatus == 2) // "Caution"
            {
                imageKey = "Reporting_Connected_Recording_Caution_BT_Image";
            }
            else if (fAlertStatus == 3) // "Danger"
            {
                imageKey = "Reporting_Connected_Recording_Danger_BT_Image";
            }
            else if(fAlertStatus< 0) // "Down"
            {
                imageKey = "Reporting_Connected_Recording_Down_BT_Image";
            }
            else
            {
                imageKey = "Reporting_Connected_Recording_BT_Image";
            }
        }
        else
        {
            imageKey = "Not_Reporting_Connected_NotRecording_BT_Image";
        }
 
        return imageKey;
    }

    /**
     * Segment 2 of the prefix; segment 1 is read as the process name by the superclass.
     */
    public String getBusinessTransactionName()
    {
        return getAgentMetricPrefix().getSegment(2);
    }
}
