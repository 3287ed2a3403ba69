/*
 * Builds one asynchronous metric query from the specifiers of all its columns and turns each
 * incoming timeslice into table rows. The constructor reads the columns and the row-key
 * attributes, then setupQuery ORs the column specifiers together and makes a DataHandler the
 * result set's listener. Each timeslice is passed to the Swing event thread. There, rows are found
 * or created by key in fRowMap and filled column by column, and rows that got no new value are
 * dropped. Cell reads from other threads are also run on the event thread, so they see the row
 * list from the thread that changes it.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Table model presenting rows of metric data received from an asynchronous metric data query.
 * Rows are keyed either by metric or by metric prefix.
 */
public class MetricDataTableModel extends ADataDrivenTableModel implements IMetricDataTableModel {
    private static final long serialVersionUID = -965540997216396765L;

    protected AComponentBuilder fBuilder;
    protected TypeViewerHelper fHelper;
	/**
	 * fRowData and fRowMap hold the same Row objects: the list gives table order and the map finds
	 * a row by its key, and handleDataSync changes both together.
	 */
	protected List fRowData = new ArrayList();
	protected Map fRowMap = new HashMap();

	/**
	 * Selects what a row stands for: one metric, or one metric prefix, which fNodeRelativeIndex
	 * may shorten.
	 */
	protected static final int kMetricPrefixKey = 0;
	protected static final int kMetricKey = 1;
	
	protected int fRowKey = kMetricPrefixKey;
	/**
	 * Used only when rows are keyed by prefix; 0 keeps each metric's full prefix.
	 */
	protected int fNodeRelativeIndex = 0;
	
	/**
	 * TableModel supporting the data for a metricData component. 
	 * @param element		the element describing the model 
	 * @param builder		the componentBuilder owning this model
	 */
	public MetricDataTableModel(Element element, AComponentBuilder builder) throws BadDocumentException {
		super(builder.getHelper());
		fHelper = builder.getHelper();
		fBuilder = builder;
		// setupQuery below reads getColumnCount and each column's specifier, so the columns must
		// already be built here.
		init(element);
		String rowKey = element.getAttribute("row-key");
		// Any other value, including an absent attribute, keys rows by prefix, and only then is
		// node-relative-index read, defaulting to 0.
		if (rowKey.equals("Metric")) {
			fRowKey = kMetricKey;
		}
		else {
			fRowKey = kMetricPrefixKey;
			fNodeRelativeIndex = fBuilder.getIntAttribute(element, "node-relative-index", 0);
		}
		setupQuery();
	}
	
	/**
	 * Closing the earlier result set before opening a new one keeps two queries from feeding rows
	 * into the same model.
	 */
	private void closeQuery() {
		if (fResultSet != null) {
			fResultSet.close();
			fResultSet = null;
		}
	}

	protected AsyncMetricDataResultSet fResultSet;
	public void setupQuery() {
		closeQuery();
		List specifiers = new ArrayList();
		// for each column get specifier....
		for (int i = 0; i < getColumnCount(); ++i) {
			IMetricSpecifier spec = getColumn(i).getSpecifier();
			if (spec != null)
				specifiers.add(spec);
		}
		fResultSet = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), new DataHandler());
		
		IMetricSpecifier spec = new BooleanOrMetricSpecifier((IMetricSpecifier[])specifiers.toArray(new IMetricSpecifier[0]));
		// For an agent flagged as a business application metric agent, the factory wraps the
		// combined specifier.
		if (fBuilder.getSelectedItem() instanceof IAgentItem) {
			if (((IAgentItem) fBuilder.getSelectedItem()).getOwningThornhillAgent().isBusinessApplicationMetricAgent()) {
				spec = AppMetricSpecifierFactory.forMetricSpecifier(spec);
			}
		}
		
		final MetricDataQuery query = new MetricDataQuery(spec, fBuilder.getHistoricalRange());
		// For a range that is not live, the query is flagged to aggregate its results over time.
		if (!fBuilder.getHistoricalRange().isLive()) {
			query.setTimeAggregateAllResults(true);
		}
		try {
			fHelper.getMetricDataManager().executeAsyncQuery(fHelper.getSessionToken(), query, fResultSet);
			fHelper.addAsyncMetricDataResultSet(fResultSet);
		} catch (Exception e) {
			fHelper.getFeedback().error(e);
			fResultSet = null;
		}
	}

	public AColumnSpec createColumn(Element element) throws BadDocumentException {
		return new MetricDataColumn(fBuilder, element);
	}
	public MetricDataColumn getColumn(int columnIndex) {
		return (MetricDataColumn) getColumnSpec(columnIndex);
	}

	public int getRowCount() {
		return fRowData.size();
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		final Object[] tempData = new Object[1];
		// Off the event thread, the caller blocks in invokeAndWait; if that is interrupted or the
		// read throws, the error is reported and null is returned.
		if (SwingUtilities.isEventDispatchThread()) {
			tempData[0] = doGetValueAt(rowIndex, columnIndex);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						tempData[0] = doGetValueAt(rowIndex, columnIndex);
					}});
			} catch (InterruptedException e) {
				fHelper.getFeedback().error(e);
			} catch (InvocationTargetException e) {
				fHelper.getFeedback().error(e);
			}
		}
		return tempData[0];
	}
	
	private Object doGetValueAt(int rowIndex, int columnIndex) {
		// A row index past the end gives null rather than an exception, as can happen when a read
		// comes just after rows were removed.
		if (rowIndex >= fRowData.size())
			return null;
		Row row = (Row) fRowData.get(rowIndex);
		return row.getData(columnIndex);
	}
	
	public Row getRow(int i) {
		return (Row) fRowData.get(i);
	}

	/**
	 * Pairs a row key with one value slot per column; the slot count is fixed from getColumnCount
	 * when the row is created.
	 */
	public class Row {
		private Object[] fRowColumnData;
		private Object fKey;

		public Row(Object prefix) {
			fKey = prefix;
			fRowColumnData = new Object[getColumnCount()];
		}
		
		public Object getKey() {
			return fKey;
		}

		public Object getData(int columnIndex) {
			return fRowColumnData[columnIndex];
		}
		
		/**
		 * A column keeps its earlier value when getRowData returns null or an empty string.
		 * Example: with 3 columns where only column 1 yields "42", slot 1 is replaced, slots 0 and
		 * 2 stay, and the result is true.
		 */
		public boolean update(MetricData data) {
			boolean dataChanged = false;
			for (int i = 0; i < getColumnCount(); ++i) {
				Object rowData = getColumn(i).getRowData(data);
				if (rowData != null &&
						!( (rowData instanceof String) && ((String) rowData).length() == 0) ) {
					fRowColumnData[i] = rowData;					
					dataChanged = true;
				}
			}
			return dataChanged;
		}
	}
	
	protected class DataHandler extends AMetricDataNotification {
		public void handleData(final ITimeslicedResultSet incomingData) {
			// Notifications come off the event thread; invokeLater moves every change to the row
			// list onto the Swing thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleDataSync(incomingData);
				}});
		}
		
		private void handleDataSync(ITimeslicedResultSet incomingData) {
			// Holds the keys of rows that received at least one column value from this timeslice.
			Set rowsInThisTimeslice = new HashSet();
			Iterator itemIter = incomingData.iterator();
			while (itemIter.hasNext()) {
				MetricData incomingMetricData  = (MetricData) itemIter.next();
				
				Object incomingMetricDataKey = getRowKeyForMetric(incomingMetricData.getMetric());
				
				// Data marked absent neither creates nor updates a row, so that row is removed
				// below unless another metric with the same key writes to it.
				if (!incomingMetricData.getDataValue().dataIsAbsent()) {
					Row row= (MetricDataTableModel.Row) fRowMap.get(incomingMetricDataKey);
					if (row == null) {
						row = new Row(incomingMetricDataKey);
						fRowMap.put(incomingMetricDataKey, row);
						fRowData.add(row);
						fireTableRowsInserted(fRowData.size()-1, fRowData.size()-1);
					}
					// now update any columns in row with incomingData
					boolean dataWritten = row.update(incomingMetricData);
					if (dataWritten)
						rowsInThisTimeslice.add(incomingMetricDataKey);
				}
			}
			// delete any rows left over from prior timeslice
			ListIterator eachRow = fRowData.listIterator();
			while (eachRow.hasNext()) {
				Row row = (Row) eachRow.next();
				if (!rowsInThisTimeslice.contains(row.getKey())) {
					int removed = eachRow.previousIndex();
					eachRow.remove();
					fRowMap.remove(row.getKey());
					fireTableRowsDeleted(removed, removed);
				}
			}
			// also, update anything else left over.
			fireTableRowsUpdated(0, fRowMap.size() - 1);
		}
		
		public void reportException(Exception e) {
			fHelper.getFeedback().error(e);
		}
	};
	public int getRowKey() {
		return fRowKey;
	}

	/**
	 * Returns the metric itself, its full prefix, or the prefix cut to segment (segmentCount -
	 * fNodeRelativeIndex - 1); e.g. 5 segments with index 1 cut at segment 3.
	 */
	private Object getRowKeyForMetric(Metric metric) {
		if (fRowKey == kMetricKey)
			return metric;

		MetricPrefix prefix = metric.getMetricPrefix();
		if (fNodeRelativeIndex == 0)
			return prefix;

		AgentMetricPrefix agentPrefix = prefix.getAgentMetricPrefix();
		
		int segmentCount = agentPrefix.getSegmentCount();
		if (segmentCount < fNodeRelativeIndex) {
			// The warning names the prefix that has fewer segments than the configured index; the
			// cut is still attempted afterward.
			fHelper.getFeedback().warn(MessageFormat.format(Messages.getString("MetricDataTableModel.MetricPrefixSegmentCountWarning"), agentPrefix));
		}
		
		agentPrefix = agentPrefix.getPrefixPathIncludingSegmentN(segmentCount - fNodeRelativeIndex - 1);
		// The shortened path is rebuilt as a prefix under the same agent name, so metrics that
		// share it fall into one row.
		return MetricPrefix.getMetricPrefix(prefix.getAgentName(), agentPrefix);
	}
}
