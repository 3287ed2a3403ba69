/*
 * Backs the infrastructure alert detail table. Each Alert becomes a Row that holds six column
 * values, and alerts are inserted, updated or removed in place, with the matching table events
 * fired. Short mode hides the first two columns by shifting every column index by a fixed offset,
 * so getColumnCount, getValueAt, getColumnClass, getTooltipType and getColumnName must all apply
 * the same shift.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;

import java.util.Date;

/**
 * LocMapAlertDetailTableModel provides the data model for the infrastructure alert detail tables.
 */
public class LocMapAlertDetailTableModel extends LocMapAlertTableModel {

	private static final long serialVersionUID = -7143067265976094814L;
	
	/**
	 * In short mode, view column 0 maps to array index 2 (start time), so only the last four
	 * columns show.
	 */
	private static final int kShortModeColumnOffset = 2;
	/**
	 * Messages longer than this are cut to 36 characters plus "...", giving 39 characters; a
	 * message of exactly 36 is left as is.
	 */
	private static final int kInfrastructureAlertMessageMaxLength = 36;
	
	private static final String[] fColumnNames = {
			Messages.getString("LocMapAlertDetailTableModel.StatusLabel"), //$NON-NLS-1$
			Messages.getString("LocMapAlertDetailTableModel.AlertNameLabel"), //$NON-NLS-1$
			Messages.getString("LocMapAlertDetailTableModel.StartTimeLabel"), //$NON-NLS-1$
			Messages.getString("LocMapAlertDetailTableModel.AlertTypeLabel"), //$NON-NLS-1$
			Messages.getString("LocMapAlertDetailTableModel.ReportedByLabel"), //$NON-NLS-1$
			Messages.getString("LocMapAlertDetailTableModel.MessageLabel")}; //$NON-NLS-1$
	
	private static final Class<?>[] kColumnClasses = {
			AlertType.class,
			String.class,
			Date.class,
			String.class,
			String.class,
			String.class
	};
	
	private static final TooltipType[] kColumnTooltips = {
		TooltipType.ALERT_LEVEL,
		TooltipType.NONE,
		TooltipType.NONE,
		TooltipType.NONE,
		TooltipType.NONE,
		TooltipType.ALERT_MESSAGE
	};
	
	private boolean shortMode = false;
	
	
	public LocMapAlertDetailTableModel(LocMapController controller, TypeViewerHelper locMapHelper) {
		super(controller, locMapHelper);
	}
	
	public int getRowCount() {
		return fRowData.size();
	}
	
	public int getColumnCount() {
		
		if (shortMode) {
			return fColumnNames.length - kShortModeColumnOffset;
		}
		
		return fColumnNames.length;
	}
	
    public Object getValueAt(int rowIndex, int columnIndex) {		
   
    	AbstractRow r = fRowData.get(rowIndex);
    	
    	if (shortMode) {
    		return r.getData(columnIndex + kShortModeColumnOffset);
    	}
    	
		return r.getData(columnIndex);
	}
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {

    	// Checking against getColumnCount rather than the array length makes columns 4 and 5
    	// invalid in short mode, where only four columns exist.
    	if (columnIndex >= getColumnCount()) {
    		throw new IllegalArgumentException("Index out of bounds");
    	}
    	
    	if (shortMode) {
    		return kColumnClasses[columnIndex + kShortModeColumnOffset];
    	}
    	
    	return kColumnClasses[columnIndex];
    }
    
    public TooltipType getTooltipType(int column) {

    	if (column >= getColumnCount()) {
    		throw new IllegalArgumentException("Index out of bounds");
    	}
    	
    	if (shortMode) {
    		return kColumnTooltips[column + kShortModeColumnOffset];
    	}
    	
    	return kColumnTooltips[column];
    }
	
    @Override
	public String getColumnName(int column) {

    	if (column >= getColumnCount()) {
    		throw new IllegalArgumentException("Index out of bounds " + column);
    	}
    	if (shortMode) {
    		return fColumnNames[column + kShortModeColumnOffset];
    	}
    	else {
    		return fColumnNames[column];
    	}
	}
    

	/**
	 * Appends one row per alert at the end and reports the whole new block in one event; with 3
	 * existing rows and 2 alerts, rows 3 to 4 are announced.
	 */
	public void insertCatalystAlerts(Alert[] alerts) {

		int previousNrRows = fRowData.size();

		for (Alert a : alerts) {		
			Row r = new Row(a);
			fRowData.add(r);
		}

		fireTableRowsInserted(previousNrRows, fRowData.size() - 1);
	}

	public void removeCatalystAlerts(String[] alertIds) {

		for (String s : alertIds) {
			// Each id is looked up in the list as it stands after earlier removals, so each fired
			// index matches the current row positions; ids with no row are skipped.
			int rowNr = findRowIndexByKey(s);

			if (rowNr >= 0) {
				fRowData.remove(rowNr);
				fireTableRowsDeleted(rowNr, rowNr);
			}
		}
	}

	public void updateCatalystAlerts(Alert[] data) {

		for (Alert a : data) {
			String alertId = a.getMdrElementId();
			// Alerts with no matching row are ignored here rather than inserted.
			int rowNr = findRowIndexByKey(alertId);

			if (rowNr >= 0) {
				AbstractRow row = fRowData.get(rowNr);			
				row.updateAlert(a);
				fireTableRowsUpdated(rowNr, rowNr);
			}
		}
	}
		
	public void setShortMode(boolean mode) {
	
		// The structure event fires only on a real change, so the table reloads column count,
		// names and classes only when the offset flips.
		if (this.shortMode != mode) {
			this.shortMode = mode;
			
			fireTableStructureChanged();
		}	
	}

	/**
	 * Searches for a row by its alert key
	 * @param key The alert key for which we try to find the row index
	 * @return The row index corresponding to the key: -1 if key not found
	 */
	private int findRowIndexByKey(String key) {

		// Linear scan that returns the first row whose key equals the given key.
		for (int i = 0; i < fRowData.size(); i++) {
			if (key.equals(fRowData.get(i).getKey())) {
				return i;
			}
		}

		return -1;
	}
	
	private class Row extends AbstractRow {

		/**
		 * Not final, unlike the other fields, because updateAlert recomputes the severity; the
		 * other columns keep the values set at construction.
		 */
		private AlertType status;
		private final String alertName;
		private final Date startTime;
		private final String alertType;
		private final String reportedBy;
		private final String message;

		protected Row(Alert a) {
			super(a);
			
			status = AlertType.getAlertTypeForInfrastructureAlert(a.getSeverity());				
			alertName = a.getSummary();
			startTime = a.getOccurrenceTime();
			alertType = a.getType();
			reportedBy = a.getAlertedMdrProdInstance();
			message = truncateMessage(a.getDescription());
		}
		
		protected Object getData(int columnIndex) {
			switch (columnIndex) {
				case 0: return  this.status;
				case 1: return  this.alertName;
				case 2: return  this.startTime;
				case 3: return  this.alertType;
				case 4: return  this.reportedBy;
				case 5: return  this.message;
				default: 
			}
			
			// Column indexes outside 0 to 5 yield null.
			return null;
		}
		
		private String truncateMessage(String message) {
			
			if (message.length() > kInfrastructureAlertMessageMaxLength) {
				StringBuilder sb = new StringBuilder(message);
				sb.setLength(kInfrastructureAlertMessageMaxLength);
				sb.append("..."); //$NON-NLS-1$
				return sb.toString();
			}
			
			return message;
		}

		protected RowType getRowType() {
			return RowType.ALERT;
		}
		
		protected void updateAlert(Alert a) {
			
			super.updateAlert(a);
			
			// A null alert clears the status, so the icon renderer shows no icon for this row.
			if (a == null) {
				status = null;
			}
			else {
				status = AlertType.getAlertTypeForInfrastructureAlert(a.getSeverity());
			}
		}
	}
}
