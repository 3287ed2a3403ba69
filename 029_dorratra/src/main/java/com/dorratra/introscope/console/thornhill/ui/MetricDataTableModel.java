/*
 * Turns the results of a metric data query into table rows, one per metric, with fourteen columns
 * read from the metric's agent name, path, attribute and timesliced value. Results arrive through
 * handleData, either directly or through the AMetricDataNotification adapter from getNotification,
 * and are applied on the Swing event thread via invokeLater. handleDataSync updates known rows in
 * place, appends new metrics, drops metrics missing from the latest result set and fires the
 * matching table events. fAttributeToIndex maps each metric to its row, so repeat results update
 * the same row. Registered listeners are notified after each batch, and also after an exception
 * clears the table.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Model for displaying the raw data of a metric data query
 */
public class MetricDataTableModel extends AbstractTableModel implements IMetricDataNotification, IHyperlinkTableModel {
	/** Generated */
	private static final long serialVersionUID = 1L;

	/** Column with values representing the domain */
	public static final int kColumnDomain = 0;
	/** Column with values representing the host */
	public static final int kColumnHost = kColumnDomain+1;
	/** Column with values representing the process */
	public static final int kColumnProcess = kColumnHost+1;
	/** Column with values representing the agent */
	public static final int kColumnAgent = kColumnProcess+1;

	/** Column with values representing the full agent name (domain/host/process/agent) */
	public static final int kColumnFullAgentName = kColumnAgent+1;

	/** Column with values representing the path */
	public static final int kColumnPath = kColumnFullAgentName+1;
	/** Column with values representing the last segment of the path */
	public static final int kColumnPathLastSegment = kColumnPath+1;

	/** Column with values representing the attribute name */
	public static final int kColumnAttribute = kColumnPathLastSegment+1;
	/** Column with values representing the attribute, appended to the path */
	public static final int kColumnAttributeWithPath = kColumnAttribute+1;

	/** Column with values representing the data point value as a double */
	public static final int kColumnValueAsDouble = kColumnAttributeWithPath+1;
	/** Column with values representing the data point value as a string */
	public static final int kColumnValueAsString = kColumnValueAsDouble+1;
	/** Column with values representing the minimum data point value */
	public static final int kColumnMin = kColumnValueAsString+1;
	/** Column with values representing the maximum data point value */
	public static final int kColumnMax = kColumnMin+1;
	/** Column with values representing the number of data points in the timesliced value */
	public static final int kColumnDataPointCount = kColumnMax+1;

	/**
	 * Columns run from 0 (domain) to 13 (data point count), so the count is 14. kColumnClasses
	 * must hold one class per index, in the same order.
	 */
	public static final int kColumnCount = kColumnDataPointCount+1;

	/**
	 * Indexed by column number. Columns 9, 11 and 12 are Double and column 13 is Long, matching
	 * what getValueAt returns for them.
	 */
	private static final Class[] kColumnClasses =
		new Class[] {
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			 String.class,
			 String.class,
			
			Double.class,
			String.class,
			Double.class,
			Double.class,
			Long.class
	};

	/**
	 * Rows in display order. fAttributeToIndex maps each row's Metric to its position here and
	 * must stay in step with this list.
	 */
	private List fData;
	private HashMap fAttributeToIndex;
	/**
	 * Both counts are overwritten from each result set, not added up: the total number matched
	 * versus how many were actually returned.
	 */
	private int fTotalMatchCount;
	private int fReturnedMatchCount;
	private IStringLocalizer fStringLocalizer;

	private final AMetricDataNotification fMetricDataNotification;
	private final Set fQueryListeners = new HashSet();

	private static final String kColumnTitleKeyPrefix = "MetricDataTableModel.column.";

	public MetricDataTableModel(IUserInterfaceServices uiServices) {
		fData = new ArrayList();
		fAttributeToIndex = new HashMap();
		fTotalMatchCount = 0;
		fReturnedMatchCount = 0;
		fStringLocalizer = uiServices.getGenericServices().IGenericServices_getStringLocalizer();
		fMetricDataNotification = new MetricDataNotificationAdapter();
	}

	/**
	 * Every column reads from the row's MetricData. Numeric values fall back to 0.0 through the
	 * getters' default argument. For timestamp-typed attributes, the string column casts the value
	 * to LongTimeslicedValue and formats its long as a Date instead of calling getValueAsString.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		MetricData metricData = getDataForRow(rowIndex);
		Metric metric = metricData.getMetric();
		IMetricDataValue value = metricData.getDataValue();
		switch (columnIndex) {
			case kColumnDomain :
				return metric.getAgentName().getDomain();
			case kColumnHost :
				return metric.getAgentName().getHost();
			case kColumnProcess :
				return metric.getAgentName().getProcess();
			case kColumnAgent :
				return metric.getAgentName().getAgentName();
			case kColumnFullAgentName :
				return metric.getAgentName().getProcessURL();
			case kColumnPath :
				return metric.getMetricPrefix().getAgentMetricPrefix().getPathURL();
			case kColumnPathLastSegment :
				return metric.getMetricPrefix().getAgentMetricPrefix().getLastSegment();
			case kColumnAttribute :
				return metric.getName();
			case kColumnAttributeWithPath :
				return metric.getAgentMetric().getAttributeURL();
			case kColumnValueAsDouble :
				return new Double(value.getValueAsDouble(0.0));
			case kColumnValueAsString :
				if(TypeInquisitor.isTimestamp(metric.getAttributeType())) {
					long longValue = ((LongTimeslicedValue)metricData.getDataValue()).getValue();
					return new Date(longValue).toString();
				}
				else {
					return value.getValueAsString();
				}
			case kColumnMin :
				return new Double(value.getMinAsDouble(0.0));
			case kColumnMax :
				return new Double(value.getMaxAsDouble(0.0));
			case kColumnDataPointCount :
				return new Long(value.getDataPointCount());
			default :
				// An unknown column index raises an assertion failure and then returns a localized
				// placeholder string.
				Assertion.wilyFail(Messages.getString("MetricDataTableModel.BadColumnIndex_Log", Integer.valueOf(columnIndex))); //$NON-NLS-1$
				return Messages.getString("MetricDataTableModel.UnknownColumn_Log"); //$NON-NLS-1$
		}
	}

	public String getColumnName(int columnIndex) {
        // Titles come from the localizer under the prefix plus the column number; for example,
        // column 3 uses the key MetricDataTableModel.column.3.
        String key = kColumnTitleKeyPrefix + Integer.toString(columnIndex);
        return fStringLocalizer.IStringLocalizer_getLocalizedString(key);
	}

	public int getRowCount() {
		return fData.size();
	}

	public int getColumnCount() {
		return kColumnCount;
	}

	public Class getColumnClass(int columnIndex) {
		// An index outside 0..13 throws ArrayIndexOutOfBoundsException.
		return kColumnClasses[columnIndex];
	}

	/**
	 * Runs only on the event thread, posted by handleData, so the list, the map and the table
	 * events change together there.
	 */
	private void handleDataSync(ITimeslicedResultSet resultSet) {
		fTotalMatchCount = resultSet.getTotalMatchedCount();
		fReturnedMatchCount = resultSet.getCount();

		
		MetricData[] data = resultSet.toArray();
		
		// Both bounds start at the current size, because new metrics are appended after the
		// existing rows and rowInsertEnd moves past each one.
		int rowInsertStart = fData.size(), rowInsertEnd = fData.size();
		
		for(int i = 0; i < data.length; i++) {
			
			// A metric that already has a row gets that row replaced in place; only unseen metrics
			// are appended.
			Integer index = (Integer) fAttributeToIndex.get(data[i].getMetric());
			if(index == null) {
				index = Integer.valueOf(rowInsertEnd);
				fData.add(data[i]);
				rowInsertEnd++;
				fAttributeToIndex.put(data[i].getMetric(), index);
			}
			else {
				fData.set(index.intValue(), data[i]);
			}
		}
		
		
		// Drop the rows whose metrics are no longer part of the result set
		boolean metricsRemoved = false;
		// Only rows whose metric is among the result set's metric names are kept.
		Set currentMetrics = new HashSet((Collection) Arrays.asList(resultSet.getMetricNames()));
		
		// index counts only surviving rows, so after a removal it already gives the row's position
		// in the shifted list, which is what fireTableRowsDeleted expects.
		int index = 0;
		for(ListIterator eachDataRow = fData.listIterator(); eachDataRow.hasNext();) {
			
			MetricData row = (MetricData) eachDataRow.next();

			if(! currentMetrics.contains(row.getMetric())) {
				metricsRemoved = true;
				eachDataRow.remove();
				// Example: with 5 existing rows and 2 new metrics appended, start is 5 and end is
				// 7. Removing old row 1 makes them 4 and 6, so rows 4-5 are reported as inserted
				// and 0-3 as updated.
				if(index < rowInsertStart) {
					rowInsertStart--;
				}
				
				rowInsertEnd--;
				
				
				fAttributeToIndex.remove(row);
				fireTableRowsDeleted(index, index);
			}
			else {
				index++;
			}
		}
		
	
		if(metricsRemoved) {
		
			// Row indices have shifted, so rebuild the metric to row map
			fAttributeToIndex.clear();
			
			
			for(int i = 0, len = fData.size(); i < len; i++) {
				MetricData metricData = (MetricData)fData.get(i);
				fAttributeToIndex.put(metricData.getMetric(), Integer.valueOf(i));
			}
		}
				
		// Inserted rows are reported before updates. Every row below rowInsertStart is reported as
		// updated, even if its value did not change.
		if(rowInsertEnd > rowInsertStart) {
			fireTableRowsInserted(rowInsertStart, rowInsertEnd-1);
		}
		
		if(rowInsertStart > 0) {
			fireTableRowsUpdated(0, rowInsertStart-1);
		}
								
		// Listeners are told after every batch, even one that changed no rows.
		fireMetricDataQueryFinished();
	}

	public int getTotalMatchCount() {
		return fTotalMatchCount;
	}

	public int getReturnedMatchCount() {
		return fReturnedMatchCount;
	}

	public MetricData getDataForRow(int rowIndex) {
		return (MetricData) fData.get(rowIndex);
	}

	/**
	 * Returns -1 when the metric has no row.
	 */
	public int getRowForMetric(Metric metric) {
		Integer index = (Integer) fAttributeToIndex.get(metric);
		if (index == null) {
			return -1;
		} else {
			return index.intValue();
		}
	}

	/**
	 * Empties the rows and the map together and leaves both match counts as they were.
	 */
	public void clear() {
		fData.clear();
		fAttributeToIndex.clear();
		fireTableDataChanged();
	}

	/**
	 * Lets the model be handed out as an AMetricDataNotification through getNotification. Both
	 * calls forward to the outer methods, which move the work onto the event thread.
	 */
	private class MetricDataNotificationAdapter extends AMetricDataNotification {
		public final void handleData(ITimeslicedResultSet incomingData) {
			MetricDataTableModel.this.handleData(incomingData);
		}

		public void reportException(Exception e) {
			MetricDataTableModel.this.reportException(e);
		}
	}

	public AMetricDataNotification getNotification() {
		return fMetricDataNotification;
	}
	
	
	/**
	 * Can be called from any thread. The result set is captured and applied later on the event
	 * thread, so batches are applied in the order they were posted.
	 */
	public void handleData(final ITimeslicedResultSet incomingData) {
		//Handle this back on the GUI thread since we plan on touching the model.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handleDataSync(incomingData);
			}
		});
	}
	
	
	/**
	 * Listeners are held in a HashSet, so adding the same one twice keeps a single entry, and the
	 * order of notification is not defined.
	 */
	public void addMetricDataTableModelListener(IMetricDataTableModelListener l) {
		fQueryListeners.add(l);
	}

	public void removeListener(IMetricDataTableModelListener l) {
		fQueryListeners.remove(l);
	}

	public void fireMetricDataQueryFinished() {
		Iterator eachListener = fQueryListeners.iterator();
		while (eachListener.hasNext()) {
			IMetricDataTableModelListener listener = (IMetricDataTableModelListener) eachListener.next();
			listener.metricDataUpdated(this);
		}
	}

	public void fireMetricDataQueryError(Exception e) {
		Iterator eachListener = fQueryListeners.iterator();
		while (eachListener.hasNext()) {
			IMetricDataTableModelListener listener = (IMetricDataTableModelListener) eachListener.next();
			listener.metricDataError(e);
		}
	}

	
	
	//Part of the IMetricDataNotification API but we fire the listeners when data is actually seen.
	public void queryComplete() {
		
	}
	
	
	/**
	 * On the event thread, the table is emptied first, and then each listener gets metricDataError
	 * with the exception.
	 */
	public void reportException(final Exception e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				clear();
				fireMetricDataQueryError(e);
			}
		});
	}

}
