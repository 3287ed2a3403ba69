/*
 * Metric-path item below an application, tagged with a MetricPathType (HEALTH, BACKENDS or
 * REGULAR) chosen by whoever builds it. It holds an alert status pushed in through
 * noticeAlertStatusChanged. When data is available, getImageKey maps that status to a metric-path
 * icon; otherwise it falls back to the parent's icon. The application name is segment 1 of the
 * agent metric prefix, and the relative path is that prefix's path URL.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.vpat.Messages;

public class ThornhillApplicationMetricPath extends ThornhillMetricPath implements IThornhillApplicationItem
{
    /**
     * Only stored and returned by getMetricPathType; nothing in this class branches on it.
     */
    public enum MetricPathType
    {
        HEALTH,
        BACKENDS,
        REGULAR
    }

    private int fAlertStatus = 0;

    /**
     * The constructor always overwrites this default, so a null type passed in stays null.
     */
    private MetricPathType fType = MetricPathType.REGULAR; 

    public ThornhillApplicationMetricPath(ThornhillMetricPathInternal metricPathInternal, MetricPathType type)
    {
        super(metricPathInternal);
        this.fType = type; 
    }

    public String getApplicationName()
    {
        return this.getAgentMetricPrefix().getSegment(1);
    }

    public MetricPathType getMetricPathType()
    {
    	return this.fType; 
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
		return this.getMetricPrefix().getAgentMetricPrefix().getPathURL();
	}

	@Override
	public ItemType getType()
	{
		return ApplicationMetricPathItemType.kApplicationMetricPathItemType;
	}

    /**
     * Starts at 0, which falls back to the parent's icon.
     */
    public int getAlertStatus()
    {
        return fAlertStatus;
    }

    public void noticeAlertStatusChanged(int alertStatus)
    {
        fAlertStatus = alertStatus;
    }
    // Alert status: 1 = normal, 2 = caution, 3 = danger, negative = scheduled down time
    @Override
    public String getImageKey()
    {
        // The parent's key is the fallback when data is not available; status 0 or above 3 reads
        // it again in the final else.
        String imageKey = super.getImageKey();
        if (hasDataAvailable())
        {
            if (fAlertStatus == 1)
            {
                imageKey = "Reporting_Connected_Recording_Normal_Metric_Path_Image";
            }
            else if (fAlertStatus == 2)
            {
                imageKey = "Reporting_Connected_Recording_Caution_Metric_Path_Image";
            }
            else if (fAlertStatus == 3)
            {
                imageKey = "Reporting_Connected_Recording_Danger_Metric_Path_Image";
            }
            else if (fAlertStatus < 0)
            {
                imageKey = "Reporting_Connected_Recording_Down_Metric_Path_Image";
            }
            else
            {
                imageKey = super.getImageKey();
            }
        }
        return imageKey;
    }
    
    /**
     *  @return the localized alert line for the current alert status, or null
     */
    private String getAlertText()
    {
        // With data available, status 3 gives "<alert label>: <danger text>", while status 0 or
        // above 3 leaves alertText null and returns null.
        String alert = null;
        if (hasDataAvailable())
        {
            String alertLabel = Messages.getString("Investigator.Tooltip.AlertLabel");
            String alertText = null;
            if (fAlertStatus == 1)
            {
                alertText = Messages.getString("Investigator.Tooltip.AlertLevel.OK");
            }
            else if (fAlertStatus == 2)
            {
                alertText = Messages.getString("Investigator.Tooltip.AlertLevel.Caution");
            }
            else if (fAlertStatus == 3)
            {
                alertText = Messages.getString("Investigator.Tooltip.AlertLevel.Danger");
            }
            else if (fAlertStatus < 0)
            {
                alertText = Messages.getString("Investigator.Tooltip.AlertLevel.ScheduledDownTime");
            }
            if (alertText != null)
            {
                alert = new StringBuilder(String.valueOf(alertLabel)).append(": ").append(alertText).toString();
            }
        }
        return alert;
    }
    
}
