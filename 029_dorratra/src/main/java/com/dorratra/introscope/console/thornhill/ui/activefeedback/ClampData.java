/*
 * Holds one clamp entry shown in the active feedback window: its name, description, component,
 * threshold, current value, count, latest time, context and help text. Two entries are equal when
 * clamp name, component and source component match, and entries sort by latest clamped time.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.IMonitorEventContext;

import java.util.Date;

public class ClampData implements Comparable<ClampData>
{
	private String fClampName;
	private String fClampDescription;
	private String fComponentName;
	private Number fThreshold;
	private Number fCurrentValue;
	private Date fLatestClampedTime;
	private int fClampCount;
	private IMonitorEventContext fClampContext;
	private String fSourceComponent;
	private String  fCurrentValueTooltip;
	private boolean fIsActive;
	private String fLocalizedHelpText;

	public String getClampName()
	{
		return fClampName;
	}

	public String getClampDescription()
	{
		return fClampDescription;
	}

	public String getComponentName()
	{
		return fComponentName;
	}

	public Number getThreshold()
	{
		return fThreshold;
	}

	/**
	 * The number is converted through string concatenation, so an unset value comes back as the
	 * text "null", and a value of 42 comes back as "42".
	 */
	public String getCurrentValue()
	{
		return new String(fCurrentValue + "");
	}

	public Date getLatestClampedTime()
	{
		return fLatestClampedTime;
	}

	public int getClampCount()
	{
		return fClampCount;
	}

	public void setClampName(String fClampName)
	{
		this.fClampName = fClampName;
	}

	public void setClampDescription(String fClampDescription)
	{
		this.fClampDescription = fClampDescription;
	}

	public void setComponentName(String fComponentName)
	{
		this.fComponentName = fComponentName;
	}

	public void setClampContext(IMonitorEventContext metricContext)
	{
		fClampContext = metricContext;
	}

	public IMonitorEventContext getClampContext()
	{
		return fClampContext;
	}

	public void setThreshold(Number threshold)
	{
		fThreshold = threshold;
	}

	public void setCurrentValue(Number currentValue)
	{
		fCurrentValue = currentValue;
	}

	public void setLatestClampedTime(Date fLatestClampedTime)
	{
		this.fLatestClampedTime = fLatestClampedTime;
	}

	public String getSourceComponent()
	{
		return fSourceComponent;
	}

	public void setSourceComponent(String sourceComponent)
	{
		fSourceComponent = sourceComponent;
	}

	public String getCurrentValueTooltip()
	{
		return fCurrentValueTooltip;
	}

	public void setCurrentValueTooltip(String tooltip)
	{
		fCurrentValueTooltip = tooltip;
	}

	public void setClampCount(int fClampCount)
	{
		this.fClampCount = fClampCount;
	}

	public boolean isActive()
	{
		return fIsActive;
	}

	public void setActive(boolean isActive)
	{
		fIsActive = isActive;
	}

	public String getLocalizedHelpText()
	{
		return fLocalizedHelpText;
	}

	public void setLocalizedHelpText(String text)
	{
		this.fLocalizedHelpText = text;
	}

	/**
	 * Apart from the same instance, entries are equal only when all three key fields are non-null
	 * and match. The clamp and component names are compared exactly and the source component
	 * ignoring case. For example, source "Host" equals "host", but two entries that both have a
	 * null clamp name are not equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean eval = false;

		if (this == obj)
			eval = true;
		else if (obj instanceof ClampData)
		{
			ClampData otherObj = (ClampData) obj;
			if ((fClampName != null) && fClampName.equals(otherObj.fClampName)
					&& (fComponentName != null) && fComponentName.equals(otherObj.fComponentName)
					&& (fSourceComponent != null) && fSourceComponent.equalsIgnoreCase(otherObj.fSourceComponent))
				eval = true;
		}
		return eval;
	}

	@Override
	public int hashCode()
	{
		// The source component is left out because equals compares it ignoring case.
		int hash = (fClampName != null) ? fClampName.hashCode() : 0;
		hash = 31 * hash + ((fComponentName != null) ? fComponentName.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString()
	{
		// Only name, component, threshold, current value and latest time appear. Description,
		// count, context, source, tooltip, active flag and help text are left out.
		StringBuilder str = new StringBuilder("Class: ClampData");

		str.append("\n\tClampName Name:         " + fClampName)
				.append("\n\tComponentName:   " + fComponentName)
				.append("\n\tThreshold:       " + fThreshold)
				.append("\n\tCurrentValue:    " + fCurrentValue)
				.append("\n\tLatestClampedTime:        " + fLatestClampedTime);

		return str.toString();
	}

	/**
	 * Orders entries from earlier to later latest clamped time, and equal times give 0. Both
	 * entries must have their latest clamped time set before sorting.
	 */
	public int compareTo(ClampData o)
	{
		if (getLatestClampedTime().after(o.getLatestClampedTime()))
			return 1;
		else if (getLatestClampedTime().before(o.getLatestClampedTime()))
			return -1;
		return 0;
	}

}
