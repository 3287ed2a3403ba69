/*
 * Alert status value paired with two icons fetched from the image broker, and ordered by its
 * integer value for sorting.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;

import javax.swing.Icon;

public class UnusedAlertStatusType implements KThornhillConsoleImagesKeys, Comparable<UnusedAlertStatusType>
{
	public static int kAlertUnknown = 0;
	public static int kAlertDisabled = -1;

	private Icon fDisabledIcon;
	private Icon fUnknownIcon;
	private Integer fAlertValue = null;

	/**
	 * Both icons are looked up at construction, though getIcon returns at most one of them.
	 */
	public UnusedAlertStatusType(ImageBroker broker, Integer value)
	{
		fDisabledIcon = broker.getImageIcon("EntityAlertDisabledIcon");
		fUnknownIcon = broker.getImageIcon("EntityAlertGrayIcon");
		fAlertValue = value;
	}

	public Icon getIcon()
	{
		// Only the unknown (0) and disabled (-1) values map to icons; any other value yields null.
		if (fAlertValue.intValue() == kAlertUnknown)
		{
			return fUnknownIcon;
		}
		else if (fAlertValue.intValue() == kAlertDisabled)
		{
			return fDisabledIcon;
		}
		return null;
	}
    
    /**
     * Compare with another alert status
     * @param obj The other object (as a UnusedAlertStatusType object)
     * @return Negative, 0 or Positive, if this object is less than, equal to, or greater than the parameter
     */
    public int compareTo(UnusedAlertStatusType obj)
    {
        // A null value sorts after any non-null one and two nulls compare equal; otherwise values
        // compare numerically, so disabled (-1) comes before unknown (0).
        if (this.fAlertValue == null)
        {
            if (obj.fAlertValue != null)
                return 1;
            else 
                return 0;
        }
        if (obj.fAlertValue == null)
            return -1;
        if (this.fAlertValue.intValue() > obj.fAlertValue.intValue())
        {
            return 1;
        }
        else if (this.fAlertValue.intValue() < obj.fAlertValue.intValue())
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
