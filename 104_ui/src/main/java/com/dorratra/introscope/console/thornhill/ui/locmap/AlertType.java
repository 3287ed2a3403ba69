package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.table.AppMapTableModel;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * This class is a generic value object that wraps an enumeration of alert types.
 * It provides a display value, a comparison method and an icon associated to the alert type for UI purposes.
 * <p/>
 * Those values are for both Map Alert states (gray, green, yellow, red) and for infrastructure alerts
 * (normal, informational, unknown, minor, major, critical, fatal) 
 */
public class AlertType implements java.lang.Comparable<AlertType> {

	/**
	 * Map alert codes start at 10 so they never collide with the infrastructure codes 1 to 7,
	 * which share the same icon map and ordering.
	 */
	private static final int kMapAlertGray = 10;
	private static final int kMapAlertGreen = 11;
	private static final int kMapAlertYellow = 12;
	private static final int kMapAlertRed = 13;
	
	private static final int kInfrastructureAlertInformational = 1;
	private static final int kInfrastructureAlertUnknown = 2;
	private static final int kInfrastructureAlertMinor = 3;
	private static final int kInfrastructureAlertMajor = 4;
	private static final int kInfrastructureAlertCritical = 5;
	private static final int kInfrastructureAlertFatal = 6;
	private static final int kInfrastructureAlertNormal = 7;

	/**
	 * The factory methods always return these shared instances, but equality is by code, so a new
	 * AlertType(12) equals sMapAlertYellow.
	 */
	private static final AlertType sMapAlertGray = new AlertType(kMapAlertGray);
	private static final AlertType sMapAlertGreen = new AlertType(kMapAlertGreen);
	private static final AlertType sMapAlertYellow = new AlertType(kMapAlertYellow);
	private static final AlertType sMapAlertRed = new AlertType(kMapAlertRed);
	
	private static final AlertType sInfrastructureAlertInformational = new AlertType(kInfrastructureAlertInformational);
	private static final AlertType sInfrastructureAlertUnknown = new AlertType(kInfrastructureAlertUnknown);
	private static final AlertType sInfrastructureAlertMinor = new AlertType(kInfrastructureAlertMinor);
	private static final AlertType sInfrastructureAlertMajor = new AlertType(kInfrastructureAlertMajor);
	private static final AlertType sInfrastructureAlertCritical = new AlertType(kInfrastructureAlertCritical);
	private static final AlertType sInfrastructureAlertFatal = new AlertType(kInfrastructureAlertFatal);
	private static final AlertType sInfrastructureAlertNormal = new AlertType(kInfrastructureAlertNormal);

	public static final AlertTypeComparator alertTypeComparator = new AlertTypeComparator();
	public static final AlertTypeTableIconCellRenderer alertTypeIconRenderer = new AlertTypeTableIconCellRenderer();
	public static final AlertTypeTableShadedCellRenderer alertTypeShadedRenderer = new AlertTypeTableShadedCellRenderer();

	/**
	 * This map is empty until loadImageIcons runs, and getIcon returns null for every type until
	 * then.
	 */
	private static HashMap<Integer, Icon> icons = new HashMap<Integer, Icon>();
	
	private static Icon sHeaderAlertIcon;
	
	/**
	 * Must be called before the renderers paint, or cells show no icon. Calling it again replaces
	 * the previous icons.
	 */
	public static void loadImageIcons(ImageBroker imageBroker) {
		icons.put(Integer.valueOf(kMapAlertGray), imageBroker.getImageIcon("LocationMapGrayAlertIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kMapAlertGreen), imageBroker.getImageIcon("LocationMapGreenAlertIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kMapAlertYellow), imageBroker.getImageIcon("LocationMapYellowAlertIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kMapAlertRed), imageBroker.getImageIcon("LocationMapRedAlertIcon")); //$NON-NLS-1$

		icons.put(Integer.valueOf(kInfrastructureAlertInformational), imageBroker.getImageIcon("LocationMapInfrastructureInformationIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertUnknown), imageBroker.getImageIcon("LocationMapInfrastructureUnknownIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertMinor), imageBroker.getImageIcon("LocationMapInfrastructureMinorIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertMajor), imageBroker.getImageIcon("LocationMapInfrastructureMajorIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertCritical), imageBroker.getImageIcon("LocationMapInfrastructureCriticalIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertFatal), imageBroker.getImageIcon("LocationMapInfrastructureFatalIcon")); //$NON-NLS-1$
		icons.put(Integer.valueOf(kInfrastructureAlertNormal), imageBroker.getImageIcon("LocationMapInfrastructureNormalIcon")); //$NON-NLS-1$

		sHeaderAlertIcon = imageBroker.getImageIcon("LocationMapAlertHeaderIcon"); //$NON-NLS-1$
	}
	
	/**
	 * Turns map status 0 to 3 into the shared instances, e.g. 2 gives yellow (code 12). Any other
	 * value, including negatives, gives null.
	 */
	public static AlertType getAlertTypeForAlertValue(int value) {
		
		// map alert status values: 0 gray, 1 green, 2 yellow, 3 red
		switch (value) {
			case 0: return sMapAlertGray;
			case 1: return sMapAlertGreen;
			case 2: return sMapAlertYellow;
			case 3: return sMapAlertRed;
			default: return null;
		}
	}

	/**
	 * Severities without a case below return null, so callers such as the detail table rows may
	 * hold a null status.
	 */
	public static AlertType getAlertTypeForInfrastructureAlert(String severity) {
		
		Alert.AlertSeverity as = Alert.AlertSeverity.getSeverity(severity);
		
		switch (as) {
			case NORMAL: return sInfrastructureAlertNormal;
			case INFORMATIONAL: return sInfrastructureAlertInformational;
			case UNKNOWN: return sInfrastructureAlertUnknown;
			case MINOR: return sInfrastructureAlertMinor;
			case MAJOR: return sInfrastructureAlertMajor;
			case CRITICAL: return sInfrastructureAlertCritical;
			case FATAL: return sInfrastructureAlertFatal;
			default: return null;
		}
	}
	
	public static Icon getHeaderAlertIcon() {
		return sHeaderAlertIcon;
	}
	
	private final Integer alertValue;
	
    public AlertType(Integer value) {
    	alertValue = value;
    }
    
    /**
     * Finds the icon used to represent the alert type
     * @return Finds the icon used to represent the alert type, <code>null</code> if icon could not be found
     */
    public Icon getIcon() { 
    	if (alertValue != null) {
    		return icons.get(alertValue);
    	}
    	
    	return null;
    }
    
    /**
     * This is the inverse of getAlertTypeForAlertValue. A null code and all infrastructure codes
     * give 0, so they cannot be told apart from gray here.
     */
    public int getMapAlertStatus() {
    	
    	if (alertValue == null) {
    		return 0;
    	}
    	
    	switch (alertValue.intValue()) {
			case kMapAlertGray: return 0;
			case kMapAlertGreen: return 1;
			case kMapAlertYellow: return 2;
			case kMapAlertRed: return 3;
			default: return 0;
    	}
    }
    
    /**
     * Only yellow and red are shaded. Null means the renderer's background is left as it is.
     */
    public Color getBackgroundColor() {
    	
    	if (alertValue == null) {
    		return null;
    	}
    	
    	switch (alertValue.intValue()) {
    		case kMapAlertYellow: return AppMapTableModel.AlertStatus.YELLOW.getAlertColor(); 
    		case kMapAlertRed: return AppMapTableModel.AlertStatus.RED.getAlertColor();
    		default: return null;
    	}
    }

	/**
	 * Orders by raw code with a null code last, e.g. Informational(1) < Fatal(6) < Normal(7) <
	 * Gray(10) < Red(13). The argument must not be null.
	 */
	public int compareTo(AlertType obj) {
		
		if (this.alertValue == null) {
			if (obj.alertValue != null) {
				return 1;
			}
			
			return 0;
		}
		
		if (obj.alertValue == null) {
			return -1;
		}
		
		if (this.alertValue.intValue() > obj.alertValue.intValue()) {
			return 1;
		}
		
		if (this.alertValue.intValue() < obj.alertValue.intValue()) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Gives the same ordering as compareTo for APIs that take a Comparator. Neither argument may
	 * be null.
	 */
	public static class AlertTypeComparator implements Comparator<AlertType> {

		/**
		 * Compare two AlertType objects
		 * @param obj1 1st object to compare
		 * @param obj2 2nd object to compare
		 * @return 0 if both objects have the same alert value, 1 if obj1 has the higher alert value, -1 if obj2 has the higher alert value.
		 */
		public int compare(AlertType obj1, AlertType obj2) {
			return obj1.compareTo(obj2);
		}
	}
	
	/**
	 * 
	 * AlertTypeTableCellRenderer provides tooltips for the alert type value in the appmap tables.
	 *
	 */
	public static abstract class AlertTypeTableCellRenderer extends TooltipSavyTableCellRenderer {
		
		private static final long serialVersionUID = -308071316545985419L;
		
		private AppMapTableModel fTableModel = null;
		private TableSorter_v2 fTableSorter = null;
		
		public AlertTypeTableCellRenderer() {
			
		}
		
		/**
		 * Private, but the nested subclasses can still reach it because they share the enclosing
		 * class.
		 */
		private AlertTypeTableCellRenderer(AppMapTableModel model, TableSorter_v2 sorter) {
			fTableModel = model;
			fTableSorter = sorter;
		}


		
		/**
		 * Looks up the tooltip for the given row and column in the associated AppMapTableModel and 
		 * sets the tooltip on the component.
		 * @{inheritDoc}
		 */
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Tooltips are looked up only when both model and sorter were given. The shared static
			// renderers use the no-arg constructor and never set one. The view row is mapped back
			// to the unsorted model row first.
			if (fTableSorter != null && fTableModel != null) {
				int unsortedRow = fTableSorter != null ? fTableSorter.getSortIndex(row) : row;
				String strVal = fTableModel.getTooltipAt(unsortedRow, column);
				
				if (!StringUtils.isEmpty(strVal)) {
					setToolTipText(strVal);
				}
			}
			
			return this;			
		}
	}
	
	/**
	 * 
	 * AlertTypeTableIconCellRenderer renders an alert severity as a colored icon in the appmap tables.
	 *
	 */
	public static class AlertTypeTableIconCellRenderer extends AlertTypeTableCellRenderer {
		
		private static final long serialVersionUID = 1787270935802008842L;

		public AlertTypeTableIconCellRenderer() {
			this.setHorizontalAlignment(JLabel.CENTER);
		}
		
		public AlertTypeTableIconCellRenderer(AppMapTableModel model, TableSorter_v2 sorter) {
			super(model, sorter);
			this.setHorizontalAlignment(JLabel.CENTER);
		}

		@Override
		protected void setValue(Object value) {
			
			// Anything that is not an AlertType, including null, clears the icon so the reused
			// renderer shows no stale icon.
			if (value == null) {
				setIcon(null);
			}
			else if (value instanceof AlertType) {
				setIcon(((AlertType)value).getIcon());
			}
			else {
				setIcon(null);
			}
		}	
	}
	
	/**
	 * AlertTypeTableShadedCellRenderer shades the background for yellow and red map alert levels in the appmap tables.
	 */
	public static class AlertTypeTableShadedCellRenderer extends AlertTypeTableCellRenderer {
		
		private static final long serialVersionUID = -4303192578499683741L;

		public AlertTypeTableShadedCellRenderer() {
		}
		
		public AlertTypeTableShadedCellRenderer(AppMapTableModel model, TableSorter_v2 sorter) {
			super(model, sorter);
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Start each cell from the table's own background so a shade never carries over.
			setBackground(null);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

		@Override
		protected void setValue(Object value) {

			// Values that are not an AlertType leave the background untouched.
			if (!(value instanceof AlertType)) {
				return;
			}
			
			Color bgColor = ((AlertType)value).getBackgroundColor();
			
			if (bgColor != null) {
				setBackground(bgColor);
			}
		}		
	}
	
	/**
	 * Hashes only the code, to match equals and compareTo.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alertValue == null) ? 0 : alertValue.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		AlertType other = (AlertType) obj;
		
		if (alertValue == null) {
			if (other.alertValue != null)
				return false;
		} 
		else {
			if (!alertValue.equals(other.alertValue))
				return false;
		}
		
		return true;
	}

	public String toString() {
		// Shows the numeric code, e.g. "12" for yellow, or "n/a" when there is none.
		return alertValue == null ? "n/a" : alertValue.toString(); //$NON-NLS-1$
	}
}
