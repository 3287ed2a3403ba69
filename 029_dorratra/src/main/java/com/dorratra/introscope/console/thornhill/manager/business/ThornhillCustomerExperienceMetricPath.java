/*
 * Customer experience path node that adds an alert status and a second metric prefix to
 * ThornhillBusinessMetricPath. The status drives the icon choice, while the extra prefix is only
 * stored and returned as set. Its simple name is a fixed label, not taken from the path.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.metric.MetricPrefix;

public class ThornhillCustomerExperienceMetricPath extends ThornhillBusinessMetricPath
{
    /**
     * Null until setTESSMetricPrefix is called.
     */
    private MetricPrefix fTESSMetricPrefix;
    /**
     * 0 until updated, which selects the CE fallback icon while data is available.
     */
    private int fAlertStatus = 0;

    public ThornhillCustomerExperienceMetricPath(ThornhillMetricPathInternal agentMetricPrefix)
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
        
        // Alert levels reuse the BTC icons. Only the fallback for status 0 or above 3 uses the CE
        // icon, and no data gives the BTC not-reporting icon.
        if(hasDataAvailable())
        {
            if (fAlertStatus == 1) // "Normal"
            {
                imageKey = "Reporting_Connected_Recording_Normal_BTC_Image";
            }
            else if (fAlertStatus == 2) // "Caution"
            {
                imageKey = "Reporting_Connected_Recording_Caution_BTC_Image";
            }
            else if (fAlertStatus == 3) // "Danger"
            {
                imageKey = "Reporting_Connected_Recording_Danger_BTC_Image";
            }
            else if(fAlertStatus < 0) // "Down"
            {
                imageKey = "Reporting_Connected_Recording_Down_BTC_Image";
            }
            else
            {
                imageKey = "Reporting_Connected_Recording_CE_Image";
            }
        }
        else
        {
            imageKey = "Not_Reporting_Connected_NotRecording_BTC_Image";
        }
        
        return imageKey;
    }

    public MetricPrefix getTESSMetricPrefix()
    {
        return fTESSMetricPrefix;
    }
    
    /**
     * Every instance shows this same label regardless of its prefix.
     */
    public String getSimpleName()
    {
        return "Customer Experience";
    }
    
    public void setTESSMetricPrefix(MetricPrefix metricPrefix)
    {
        fTESSMetricPrefix = metricPrefix;        
    }
}
