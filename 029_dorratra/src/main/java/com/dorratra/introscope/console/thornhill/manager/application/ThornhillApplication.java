/*
 * Tree item for one application, named by a string and layered on a metric path. Callers push an
 * integer alert status through noticeAlertStatusChanged, and getImageKey turns that status into an
 * icon key, but only when hasDataAvailable() is true. The status codes are 1 normal, 2 caution, 3
 * danger and negative for scheduled down time; any other value gets the plain reporting icon.
 * Equality, hashing and toString use only the application name, so instances on different metric
 * paths with the same name are equal.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.vpat.Messages;

public class ThornhillApplication extends ThornhillMetricPath implements IThornhillApplicationItem
{
    private String fApplicationName;
    
    /**
     * Starts at 0, a value that maps to the plain reporting icon until the first status arrives.
     */
    private int fAlertStatus = 0;

    public ThornhillApplication(ThornhillMetricPathInternal metricPathInternal, String applicationName)
    {
        super(metricPathInternal);
        fApplicationName = applicationName;
    }

    public String getApplicationName()
    {
        return fApplicationName;
    }

    public int getAlertStatus()
    {
        return fAlertStatus;
    }
    
    public void noticeAlertStatusChanged(int alertStatus)
    {
        fAlertStatus = alertStatus;
    }
    
    public MetricPrefix getMetricPath()
    {
        return super.getMetricPrefix();
    }


	@Override
	public AESEGizmoID getESEGizmoID()
	{
		return null;
	}

	@Override
	public String getFullName()
	{
		return fApplicationName;
	}

	@Override
	public int getItemType()
	{
		return 0;
	}

	@Override
	public String getSimpleName()
	{
		return fApplicationName;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	// Alert status: 1 = normal, 2 = caution, 3 = danger, negative = scheduled down time
	@Override
	public String getImageKey()
	{
		// Kept whenever data is not available, whatever the alert status.
		String imageKey = "Not_Reporting_Connected_NotRecording_Application_Image";
		if(hasDataAvailable())
		{
			if(fAlertStatus== 1)
			{
				imageKey = "Reporting_Connected_Recording_Normal_Application_Image";
			}
			else if(fAlertStatus== 2)
			{
				imageKey = "Reporting_Connected_Recording_Caution_Application_Image";
			}
			else if(fAlertStatus== 3)
			{
				imageKey = "Reporting_Connected_Recording_Danger_Application_Image";
			}
			else if(fAlertStatus<0)
			{
				imageKey = "Reporting_Connected_Recording_Down_Application_Image";
			}
			else
			{
				// Reached for status 0 and for values above 3.
				imageKey = "Reporting_Connected_Recording_Application_Image";
			}
		}
		return imageKey;
	}

    /**
     * Builds "label: level" from localized strings, for example status 2 gives "<alert label>:
     * <caution text>"; returns null without data and for status 0 or above 3, and String.valueOf
     * turns a missing label into "null".
     */
    private String getAlertText()
    {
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

    public String getToolTipText(String theme)
    {
        return null;
    }

	@SuppressWarnings("nls")
	@Override
	public String getRelativePath() {
		
		// Goes from the metric prefix to its agent metric prefix and returns that prefix's path
		// URL.
		return this.getMetricPath().getAgentMetricPrefix().getPathURL();
	}
	
	@Override
	public int hashCode()
	{
		int retValue = 17;

		long tempId = 0L;
		if (fApplicationName != null)
			tempId = fApplicationName.hashCode();

		// The int hash is widened to long, and XOR with its top 32 bits leaves a non-negative hash
		// unchanged; for example, a name hash of 100 gives 17 * 37 + 100 = 729.
		retValue = retValue * 37 + (int) (tempId ^ (tempId >>> 32));

		return retValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;

		if (this == obj)
			retValue = true;
		else if (obj instanceof ThornhillApplication)
			retValue = (this.fApplicationName.equals(((ThornhillApplication) obj).fApplicationName));

		return retValue;
	}
	
	//! We need to override this, as if we don't, this is returning the hashCode.
	@Override
	public String toString()
	{
		return fApplicationName;
	}

	@Override
	public ItemType getType()
	{
		return ApplicationMetricPathItemType.kApplicationMetricPathItemType;
	}
}
