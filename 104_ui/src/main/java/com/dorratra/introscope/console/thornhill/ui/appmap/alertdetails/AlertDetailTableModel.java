package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.KContributingAlertMetrics;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Model for the table in the {@link AlertDetailTablePanel}, which shows a 
 * list of alerts.
 * 
 */
public class AlertDetailTableModel extends AbstractTableModel {
	/**
	 * fColumnNames, kColumnClasses and the switch in Row.getData are parallel by index: 0 status
	 * (AlertType), 1 metric abbreviation, 2 metric category.
	 */
	private static final long serialVersionUID = 5748685310615436120L;
	
	/**
	 * The list of all the table's rows.
	 */
	protected List<Row> fRowData = new ArrayList<Row>();
	
	/**
	 * Utilities {@link Object}.
	 */
	protected final TypeViewerHelper fHelper;
	protected final IModuleFeedbackChannel fLog;
	
	/** 
	 * Names of the columns held in the table.
	 */
	private static final String[] fColumnNames = new String[] {
		Messages.getString("AlertDetailTableModel.StatusLabel"),
		Messages.getString("AlertDetailTableModel.MetricNameLabel"),
		Messages.getString("AlertDetailTableModel.MetricCategoryLabel"),
	};
	
	/** 
	 * Classes of each column in the table.
	 */
	private static final Class<?>[] kColumnClasses = new Class<?>[] {
		AlertType.class,
		String.class,
		String.class,
	};
	
	/**
	 * Creates a new {@link AlertDetailTableModel} instance.
	 */
	public AlertDetailTableModel(TypeViewerHelper helper) {
		fHelper = helper;
		fLog = fHelper.getFeedback();
	}
	
	/**
	 * Gets the number of rows in the table.
	 */
	@Override
	public int getRowCount() {
		return fRowData.size();
	}
	
	/**
	 * Gets the number of columns in the table.
	 */
	@Override
	public int getColumnCount() {
		return fColumnNames.length;
	}

	/**
	 * Returns the value at the given row and column index.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
			throw new IllegalArgumentException("Index out of bounds");
		}
		
		Row r = fRowData.get(rowIndex);
		
		return r.getData(columnIndex);
	}
	
	/**
	 * Gets the descriptor in the row at the specified index.
	 */
	public TriageMapContributingAlertDescriptor getDescriptor(int rowIndex) {
		// rowIndex is a model index; view rows must be mapped through the sorter first.
		return fRowData.get(rowIndex).getDescriptor();
	}
	
	/**
	 * Returns the class of the column at the given index.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex >= getColumnCount()) {
			throw new IllegalArgumentException("Index out of bounds");
		}
		return kColumnClasses[columnIndex];
	}

	/**
	 * Returns the name of the column at the given index.
	 */
	@Override
	public String getColumnName(int column) {
		if (column >= getColumnCount()) {
			throw new IllegalArgumentException("Index out of bounds");
		}

		return fColumnNames[column];
	}

	/**
	 * Adds the given alert to the table.
	 * @param desc {@link TriageMapContributingAlertDescriptor} for the alert
	 */
	public void insertAlert(TriageMapContributingAlertDescriptor desc) {
		// Rows are keyed by alert name: a second insert with the same name is ignored, and the
		// first descriptor is kept.
		if (findRowIndexByKey(desc.getName()) >= 0)
			return;
		
		int previousNrRows = fRowData.size();
		
		Row r = new Row(desc);
		// A new row starts with status value 0, so it has an AlertType before its first update
		// arrives.
		r.updateAlert(0); // set initial value
		
		fRowData.add(r);
		
		// Only the appended index is reported; for example, a size going from 4 to 5 fires (4, 4).
		fireTableRowsInserted(previousNrRows, fRowData.size() - 1);
	}
	
	/**
	 * Removes the given alert from the table.
	 * 
	 * @param desc {@link TriageMapContributingAlertDescriptor} for the alert
	 */
	public void removeAlert(TriageMapContributingAlertDescriptor desc) {
		// Removal matches by name only; the descriptor's other fields don't matter.
		int rowNr = findRowIndexByKey(desc.getName());
		
		if (rowNr >= 0) {
			fRowData.remove(rowNr);
			fireTableRowsDeleted(rowNr, rowNr);
		}
	}
	
	/**
	 * Removes all alerts from the table.
	 */
	public void removeAllAlerts() {
		fRowData.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Finds the row for the alert with the given key.
	 * 
	 * @param key name of the alert
	 * @return the row index, or -1 if there is none
	 */
	private int findRowIndexByKey(String key) {
		// Linear scan, so every insert, remove and update costs O(rows).
		for (int i = 0; i < fRowData.size(); i++) {
			if (key.equals(fRowData.get(i).getAlertName()))
				return i;
		}
		
		return -1; // key was not found!
	}
	
	/**
	 * Updates the alert with the given name to contain the specified severity
	 * value change.
	 * 
	 * @param alertName Name of the alert.
	 * @param value New alert severity value.
	 */
	public void updateAlert(final String alertName, final int value)  {
		// The update is queued on the event dispatch thread, so the row change and the table event
		// happen there. Callers may use any thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateAlertInternal(alertName, value);
			}
		});
	}
	
	/**
	 * The alert may have been removed between queuing and running; a miss is only logged.
	 */
	private void updateAlertInternal(final String alertName, final int value) {
		int rowNr = findRowIndexByKey(alertName);
		
		if (rowNr >= 0) {
			Row r = fRowData.get(rowNr);
			
			r.updateAlert(value);
			
			// Only the status column changes on an update.
			fireTableCellUpdated(rowNr, 0);
		} else {
			// Failed to find the alert with the specified name:
			fLog.debug(String.format("No alert for: %s", alertName));
		}
	}
	
	/**
	 * @return a message containing the alert's metric name and status to be displayed 
	 * as a tooltip for the row at the given index.
	 */
	public String getTooltip(int unsortedRow) {
		// unsortedRow is a model index, not a view row.
		Row r = fRowData.get(unsortedRow);
		
		MapEntityMetricGroupingDescriptor.MetricCategory metricCat = r.getDescriptor().getMapEntityMetricGroup().getMetricCategory();
		
		String tooltip = Messages.getString(
			"AlertDetailTableModel.AlertTooltip." + metricCat.name(),
			r.getDescriptor().getMapEntityMetricGroup().getMetricAttrName(),
			r.getAlertStatusText()
		);
		
		return tooltip;
	}

	/**
	 * Internal representation of an alert row in the table model.
	 * Maintains the alert's status and descriptor.
	 */
	class Row {
		private AlertType fAlertType = null;
		private final TriageMapContributingAlertDescriptor fDescriptor;

		protected Row(TriageMapContributingAlertDescriptor desc) {
			fDescriptor = desc;
		}

		protected TriageMapContributingAlertDescriptor getDescriptor() {
			return fDescriptor;
		}

		protected String getAlertStatusText() {
			return fAlertType.getAlertStatusText();
		}

		/**
		 * The column order must match fColumnNames and kColumnClasses; any other index gives null.
		 */
		protected Object getData(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return fAlertType;
			case 1:
				return KContributingAlertMetrics.getMetricAbbreviation(fDescriptor.getMapEntityMetricGroup().getMetricAttrName());
			case 2:
				return Messages.getString("AlertDetailTableModel.MetricCategory." + fDescriptor.getMapEntityMetricGroup().getMetricCategory().name());
			}
			return null;
		}

		protected String getAlertName() {
			return fDescriptor.getName();
		}

		/**
		 * Updates the status of the alert this row represents.
		 */
		protected void updateAlert(Integer value) {
			// A null value clears the status, and getAlertStatusText needs a non-null type.
			fAlertType = value == null ? null : AlertType.getAlertTypeForAlertValue(value);	
		}
	}
}
