/*
 * Models a map alert level as a small value object that orders, compares and renders by its
 * integer value. Callers turn a raw level into one of five shared instances through
 * getAlertTypeForAlertValue, then read its localized status text or its icon. Icons live in one
 * static map that loadImageIcons fills from an ImageBroker; until it runs, getIcon and
 * getHeaderAlertIcon return null. A comparator and a centered table cell renderer are exposed as
 * shared static fields so tables can sort and draw alert columns.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.ui.util.Messages;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;

import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class AlertType implements Comparable<AlertType>, KThornhillConsoleImagesKeys
{
	/**
	 * Delegates to AlertType.compareTo, so sorting with it puts lower levels first and null-valued
	 * types last.
	 */
	public static class AlertTypeComparator implements Comparator<AlertType>
	{
		public int compare(AlertType obj1, AlertType obj2)
		{
			return obj1.compareTo(obj2);
		}
	}

	/**
	 * Downtime is the only level below Unknown; both lookup methods treat any negative value as
	 * downtime, so -5 maps the same as -1.
	 */
	public static final int kMapAlertDowntime = -1;
	public static final int kMapAlertUnknown = 0;
	public static final int kMapAlertGreen = 1;
	public static final int kMapAlertYellow = 2;
	public static final int kMapAlertRed = 3;
	
	private static final AlertType sMapAlertUnknown = new AlertType(kMapAlertUnknown);
	private static final AlertType sMapAlertGreen = new AlertType(kMapAlertGreen);
	private static final AlertType sMapAlertYellow = new AlertType(kMapAlertYellow);
	private static final AlertType sMapAlertRed = new AlertType(kMapAlertRed);
	private static final AlertType sMapAlertDowntime = new AlertType(kMapAlertDowntime);

	public static final AlertTypeComparator fAlertTypeComparator = new AlertTypeComparator();
	public static final AlertTypeTableCellRenderer fAlertTypeRenderer = new AlertTypeTableCellRenderer();
	
	/**
	 * Keyed by the level constants; a value with no entry, such as 7, yields a null icon from
	 * getIcon.
	 */
	private static HashMap<Integer, Icon> fIcons = new HashMap<Integer,Icon>();
	private static Icon sHeaderAlertIcon;
	 
	 public static void loadImageIcons(ImageBroker imageBroker)
	 {
		 fIcons.put(kMapAlertUnknown, imageBroker.getImageIcon("EntityAlertGrayIcon"));
		 fIcons.put(kMapAlertGreen, imageBroker.getImageIcon("EntityAlertGreenIcon"));
		 fIcons.put(kMapAlertYellow, imageBroker.getImageIcon("EntityAlertYellowIcon"));
		 fIcons.put(kMapAlertRed, imageBroker.getImageIcon("EntityAlertRedIcon"));
		 fIcons.put(kMapAlertDowntime, imageBroker.getImageIcon("EntityAlertDowntimeIcon"));
		 
		 sHeaderAlertIcon = imageBroker.getImageIcon("LocationMapAlertHeaderIcon");
	 }
	 
	 public String getAlertStatusText()
	 {
		 // Checked before the switch because downtime is matched by range, not by a single case.
		 if (fAlertValue < kMapAlertUnknown)
		 {
			 return Messages.getString("EntityAlertDefinitionPane.StatusDowntime"); //$NON-NLS-1$
		 }
		 switch(fAlertValue)
		 {
		 case kMapAlertUnknown :
			 return Messages.getString("EntityAlertDefinitionPanel.StatusUnknown"); //$NON-NLS-1$
		 case kMapAlertGreen :
			 return Messages.getString("EntityAlertDefinitionPanel.StatusOK"); //$NON-NLS-1$
		 case kMapAlertYellow :
			 return Messages.getString("EntityAlertDefinitionPanel.StatusCaution"); //$NON-NLS-1$
		 case kMapAlertRed :
			 return Messages.getString("EntityAlertDefinitionPanel.StatusDanger"); //$NON-NLS-1$
		 // Levels above Red, such as 4, report the Unknown status text.
		 default :
			 return Messages.getString("EntityAlertDefinitionPanel.StatusUnknown"); //$NON-NLS-1$
		 }
	 }
	 
	 public static AlertType getAlertTypeForAlertValue(int alertValue)
	 {
		 if (alertValue < kMapAlertUnknown)
		 {
			 return sMapAlertDowntime;
		 }
		 switch(alertValue)
		 {
		 case kMapAlertUnknown :
			 return sMapAlertUnknown;
		 case kMapAlertGreen :
			 return sMapAlertGreen;
		 case kMapAlertYellow :
			 return sMapAlertYellow;
		 case kMapAlertRed :
			 return sMapAlertRed;
		 // Out-of-range positive values fall back to the shared Unknown instance rather than a new
		 // one.
		 default :
			 return sMapAlertUnknown;
		 }
	 }
	 
	 public static Icon getHeaderAlertIcon()
	 {
		 return sHeaderAlertIcon;
	 }
	 
	/**
	 * Nullable because the constructor takes an Integer; a null value sorts last, prints as n/a
	 * and has no icon.
	 */
	private final Integer fAlertValue;

	public AlertType(Integer value)
	{
		fAlertValue = value;
	}

	public Icon getIcon()
	{
		if (fAlertValue != null)
			return fIcons.get(fAlertValue);

		return null;
	}

	public int compareTo(AlertType obj)
	{
		// Null values order after every non-null value and equal each other, so compareTo agrees
		// with equals and hashCode.
		if (fAlertValue == null)
		{
			if (obj.fAlertValue != null)
				return 1;

			return 0;
		}
		else if (obj.fAlertValue == null)
			return -1;

		// Compares the unboxed ints, so the levels order Downtime, Unknown, Green, Yellow, Red.
		if (fAlertValue > obj.fAlertValue)
			return 1;

		if (fAlertValue < obj.fAlertValue)
			return -1;

		return 0;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fAlertValue == null) ? 0 : fAlertValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlertType other = (AlertType) obj;
		if (fAlertValue == null)
		{
			if (other.fAlertValue != null)
				return false;
		}
		else if (!fAlertValue.equals(other.fAlertValue))
			return false;
		return true;
	}

	public String toString()
	{
		return fAlertValue == null ? "n/a" : fAlertValue.toString();
	}

	public static class AlertTypeTableCellRenderer extends TooltipSavyTableCellRenderer
	{
		private static final long serialVersionUID = 1787270935802008842L;

		public AlertTypeTableCellRenderer()
		{
			super();

			setHorizontalAlignment(SwingConstants.CENTER);
		}

		/**
		 * Shows only the icon of an AlertType value; null or any other object clears the icon, and
		 * no text is set here.
		 */
		protected void setValue(Object value)
		{
			if (value == null)
				setIcon(null);
			else if (value instanceof AlertType)
				setIcon(((AlertType) value).getIcon());
			else
				setIcon(null);
		}
	}
}
