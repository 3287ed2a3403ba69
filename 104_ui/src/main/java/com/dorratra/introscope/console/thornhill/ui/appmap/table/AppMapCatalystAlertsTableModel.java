/*
 * Presents a list of Catalyst alerts as a six-column, read-only Swing table model.
 * updateCatalystAlerts replaces all rows at once. It wraps each Alert in a Row that snapshots its
 * status, summary, occurrence time, type, reporting instance and a shortened description. The view
 * then reads cells and tooltips by row index through getValueAt and getTooltipAt. Cell reads,
 * tooltips and updates assert that they run on the Swing thread, and getAlertSource and
 * getAlertUrl index the same list directly.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppMapCatalystAlertsTableModel extends AppMapTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Descriptions longer than this many characters are cut to this length and get "..." appended,
	 * so a shown message is at most 39 characters long.
	 */
	private static final int kCatalystAlertMessageMaxLength = 36;
	
	/**
	 * Column order here must match kColumnClasses and the case indexes in Row.getData.
	 * Row.getTooltip also finds the status and message columns by comparing against these labels.
	 */
	private static final String[] fColumnNames =
			new String[]{Messages.getString("LocMapAlertDetailTableModel.StatusLabel"), //$NON-NLS-1$
			             Messages.getString("LocMapAlertDetailTableModel.AlertNameLabel"), //$NON-NLS-1$
			             Messages.getString("LocMapAlertDetailTableModel.StartTimeLabel"), //$NON-NLS-1$
			             Messages.getString("LocMapAlertDetailTableModel.AlertTypeLabel"), //$NON-NLS-1$
			             Messages.getString("LocMapAlertDetailTableModel.ReportedByLabel"), //$NON-NLS-1$
			             Messages.getString("LocMapAlertDetailTableModel.MessageLabel") //$NON-NLS-1$
			};
	
	private static final Class<?>[] kColumnClasses =
			new Class[]{AlertType.class,
			            String.class,
			            Date.class,
			            String.class,
			            String.class,
			            String.class};

	/**
	 * Rows are kept in the order the alerts were last passed to updateCatalystAlerts, and indexes
	 * into this list are the unsorted model rows.
	 */
	private List<Row> fRowData =
			new ArrayList<Row>();
	
	public AppMapCatalystAlertsTableModel(AppMapTablePanel panel, IUserInterfaceServices uiServices)
	{
		super(uiServices, panel);
	}
	
	/** TableModel Methods **/
	public int getColumnCount()
	{
		return fColumnNames.length;
	}

	public int getRowCount()
	{
		return fRowData.size();
	}

	public String getColumnName(int columnIndex)
	{
		return fColumnNames[columnIndex].toString();
	}

	public Class<?> getColumnClass(int columnIndex)
	{
		return kColumnClasses[columnIndex];
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		SwingAssertion.assertSwingSafe();
		// A row past the end yields null instead of throwing, so a view that still holds a stale
		// row count reads empty cells.
		if(rowIndex >= fRowData.size())
			return null;
		Row row = fRowData.get(rowIndex);
		return row.getData(columnIndex);
	}
	
	public String getTooltipAt(int rowIndex, int columnIndex)
	{
		SwingAssertion.assertSwingSafe();
		if(rowIndex >= fRowData.size())
			return null;
		return fRowData.get(rowIndex).getTooltip(rowIndex, columnIndex);
	}
	
	public void clear()
	{
		fRowData.clear();
		fireTableDataChanged();
	}
	
	public void updateCatalystAlerts(List<Alert> alerts)
	{
		SwingAssertion.assertSwingSafe();
		// A null list leaves the current rows in place, whereas an empty list clears the table.
		if(alerts!=null)
		{
			fRowData.clear();
			// The clear is announced before the inserts so the view drops the old rows first. The
			// insert event then covers indexes 0 to size-1, for example 0 to 2 for three alerts.
			fireTableDataChanged();
			fFeedback.debug("Updating Table with " + alerts.size() + " Alerts"); //$NON-NLS-1$ //$NON-NLS-2$
			if(!alerts.isEmpty())
			{
				for(Alert alert : alerts)
				{
					Row row = new Row(alert);
					fRowData.add(row);
				}
				fireTableRowsInserted(0, fRowData.size() - 1);
			}
		}
	}

	/**
	 * unsortedRow indexes fRowData directly, so a caller holding a sorted view index must convert
	 * it first, and an index out of range throws.
	 */
	public String getAlertSource(int unsortedRow)
	{
		Row row = fRowData.get(unsortedRow);
		return row.getAlert().getAlertedMdrProdInstance();
	}
	
	// Get the URL parameters for the alert at unsortedRow
	public String getAlertUrl(int unsortedRow)
	{
		Row row = fRowData.get(unsortedRow);
		return row.getAlert().getUrlParams();
	}

	@Override
	public ModelType getModelType()
	{
		return ModelType.CATALYSTMODEL;
	}
	
	private class Row
	{
		private final Alert alert;
		private final AlertType alertStatus;
		private final String alertName;
		private final Date startTime;
		private final String alertType;
		private final String reportedBy;
		private final String message;
		
		
		protected Row(Alert catalystAlert)
		{
			this.alert = catalystAlert;
			// Severity is mapped to the AlertType shown in the first column, while the raw
			// severity stays on the Alert for the status tooltip.
			this.alertStatus = AlertType.getAlertTypeForInfrastructureAlert(catalystAlert.getSeverity());
			this.alertName = catalystAlert.getSummary();
			this.startTime = catalystAlert.getOccurrenceTime();
			this.reportedBy = catalystAlert.getAlertedMdrProdInstance();
			this.alertType = catalystAlert.getType();
			this.message = truncateMessage(catalystAlert.getDescription());
		}
		
		/**
		 * Columns other than status and message return null and so show no tooltip. The message
		 * tooltip reads the cell through the outer getValueAt, so it shows the truncated text.
		 */
		public String getTooltip(int rowIndex, int columnIndex)
		{
			// Status field has a tooltip with the value of alert severity
			if(fColumnNames[columnIndex].equals(Messages.getString("LocMapAlertDetailTableModel.StatusLabel"))) //$NON-NLS-1$
				return Messages.getString("Map.Catalyst.Tooltip.AlertSeverity", alert.getSeverity()); //$NON-NLS-1$
			// Message field has a tooltip with the message text shown in the cell
			else if(fColumnNames[columnIndex].equals(Messages.getString("LocMapAlertDetailTableModel.MessageLabel"))) //$NON-NLS-1$
				return	(String) getValueAt(rowIndex, columnIndex);
			return null;
		}
		
		protected Object getData(int columnIndex)
		{
			Object data;
			switch(columnIndex)
			{
			case 0:
				data = alertStatus;
				break;
			case 1:
				data = alertName;
				break;
			case 2:
				data = startTime;
				break;
			case 3:
				data = alertType;
				break;
			case 4:
				data = reportedBy;
				break;
			case 5:	
				data = message;
				break;
			default:
				data = null;
			}
			return data;
		}
		
		public Alert getAlert()
		{
			return alert;
		}
		
		/***
		 * Truncate catalyst alert message to kCatalystAlertMessageMaxLength, appending an ellipsis
		 */
		private String truncateMessage(String message)
		{
			// A 50-character description is cut to its first 36 characters and given "..." to make
			// 39, while a 36-character description is returned unchanged.
			if (message.length() > kCatalystAlertMessageMaxLength)
			{
				StringBuilder sb = new StringBuilder(message);
				sb.setLength(kCatalystAlertMessageMaxLength);
				sb.append("...");
				return sb.toString();
			}
			else return message;
		}
	}

	@Override
	public Color getBackgroundColorAt(int unsortedRow, int columnIndex)
	{
		// No special cell coloring here.
		return null;
	}
}
