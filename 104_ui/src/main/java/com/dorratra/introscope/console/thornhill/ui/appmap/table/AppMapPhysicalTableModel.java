/*
 * Builds a live table of the agents and hosts that report metrics for one map location. It holds
 * one row per metric prefix, with status, agent, host and five numeric metric columns. handleData
 * posts each timesliced result set to the Swing thread, where handleDataSync creates rows for new
 * prefixes, writes each value into the column whose configured metric name matches, and deletes
 * rows that got no data in that slice. On the first live slice the location prefix is captured and
 * one TriageMapContributingAlertTracker is created per metric column. Their thresholds drive both
 * the aggregate status in column 0 and the red or yellow cell backgrounds.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.IHyperlinkTableModel;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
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

public class AppMapPhysicalTableModel extends AppMapTableModel
	implements IMetricDataNotification, IHyperlinkTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * These labels double as the keys of fMetricColumnMap, so each must be distinct and stay
	 * index-aligned with fColumnMetricTypes and kColumnClasses.
	 */
	private static final String[] fColumnNames =
			new String[]{Messages.getString("AppMapPhysicalTableModel.StatusLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.AgentLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.HostLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ResponseTimeLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ConcurrencyLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ErrorsLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ResponsesLabel"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.StallsLabel")}; //$NON-NLS-1$

	/**
	 * Incoming metric names are matched against these names, ignoring case, to pick a column.
	 * Entries from kColumnOffset on also name the metric that each alert tracker follows.
	 */
	private static final String[] fColumnMetricTypes =
			new String[]{Messages.getString("AppMapPhysicalTableModel.StatusValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.AgentValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.HostValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ResponseTimeValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ConcurrencyValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ErrorsValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.ResponsesValue"), //$NON-NLS-1$
			             Messages.getString("AppMapPhysicalTableModel.StallsValue")}; //$NON-NLS-1$

	private static final Class[] kColumnClasses =
			new Class[]{AlertType.class,
			            String.class,
			            String.class,
			            Long.class,
			            Long.class,
			            Long.class,
			            Long.class,
			            Long.class
	            };
	
	/**
	 * Columns 0 to 2 are status, agent and host, and the metric columns start here. Column 3
	 * therefore uses tracker 0 and column 7 uses tracker 4.
	 */
	private static final Integer kColumnOffset = 3;
	
	/**
	 * Maps each column label to its metric name. It is filled only when both arrays have equal
	 * length; otherwise every lookup returns null and no column ever matches.
	 */
	private HashMap<String, String> fMetricColumnMap;
	private List<Row> fRowData =
			new ArrayList<Row>();
	/**
	 * Holds the same Row objects as fRowData, keyed by the full metric prefix path, so an incoming
	 * metric finds its row without scanning the list.
	 */
	private Map<String, Row> fRowMap =
			new HashMap<String, Row>();
	/**
	 * Holds one tracker per metric column in column order, filled by
	 * subscribeAlertConfigListeners. It is empty until the first live slice and again after clear.
	 */
	private List<TriageMapContributingAlertTracker> fContributingAlertTrackers =
		new ArrayList<TriageMapContributingAlertTracker>(5);
	private AgentMetricPrefix fAgentMetricPrefix;
	private AgentMetricPrefix fLocationMetricPrefix;
	/**
	 * Makes tracker creation happen once, until clear resets this flag.
	 */
	private Boolean isInitialized = false;
	public AppMapPhysicalTableModel(AppMapTablePanel tablePanel, IUserInterfaceServices uiServices)
	{
		super(uiServices, tablePanel);
        fMetricColumnMap = new HashMap<String, String>();

        if (fColumnNames.length == fColumnMetricTypes.length)
        {
            for( int i = 0; i < fColumnNames.length; i++ )
            {
                fMetricColumnMap.put(fColumnNames[i], fColumnMetricTypes[i]);
            }
        }
	}	
	/* Methods inherited from javax.swing.table.AbstractTableModel */

	public int getColumnCount()
	{
		return fColumnNames.length;
	}

	public String getColumnName(int col)
	{
		return fColumnNames[col].toString();
	}

	public Class getColumnClass(int c)
	{
		return kColumnClasses[c];
	}

	public int getRowCount()
	{
		return fRowData.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// must only be called from the Swing thread
		SwingAssertion.assertSwingSafe();
		if(rowIndex >= fRowData.size())
			return null;
		Row row = fRowData.get(rowIndex);
		return row.getData(columnIndex);
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	

	public String getTooltipAt(int rowIndex, int columnIndex)
	{
		Row row = fRowData.get(rowIndex);
		Object rowData;

		// Only the status column gets alert text. Other columns, and a status cell that does not
		// hold an AlertType, show the row's agent metric path.
		if( row != null && columnIndex == 0 && row.getData(0) instanceof AlertType )
		{
			int status = ((AlertType)row.getData(0)).getMapAlertStatus();
			// Status 0 shows only the owner viewer's alert string, while a non-zero status gets
			// the location-alert label put in front of it.
			if( status == 0 )
			{
				rowData = fTablePanel.getOwnerTypeviewer().getAlertString(status);
			}
			else
			{
				rowData = com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("Map.Tooltip.LocationAlertLabel") + fTablePanel.getOwnerTypeviewer().getAlertString(status); //$NON-NLS-1$
			}	
		}
		else
		{
			rowData = row.getPath();
		}
		
		return (String)rowData;
	}	
	/**
	 * Returns the {@link MetricData} for rowIndex.
	 */
	public MetricData getDataForRow(int rowIndex)
	{
		Row row = fRowData.get(rowIndex);
		return row.getMetricData();
	}
	
	/**
	 * Returns whether or not the {@link MetricData} for rowIndex represents an unmounted agent
	 */
	public boolean isUnmountedAgent(int rowIndex)
	{
		Row row = fRowData.get(rowIndex);
		return row.rowIsUnmountedAgent();
	}
	
	/**
	 * Clears all data that has been loaded to this model.
	 */
	public void clear()
	{
		fRowData.clear();
		fRowMap.clear();
        fAgentMetricPrefix = null;
        fLocationMetricPrefix = null;
        isInitialized = false;
		// Each tracker's removeListener is called before the list is emptied. isInitialized is
		// reset so the next live slice builds a fresh set of trackers from its own location
		// prefix.
		for(TriageMapContributingAlertTracker tracker : fContributingAlertTrackers)
			tracker.removeListener();
		fContributingAlertTrackers.clear();
		fireTableDataChanged();
	}

	/**
	 * This method is called whenever data gets loaded.
	 *
	 * The data is processed on the Swing event pump because it results in
	 * fireTableRowsInserted() calls, which require that.
	 */
	public void handleData(final ITimeslicedResultSet incomingData) throws ConnectionException
	{
        SwingUtilities.invokeLater(new Runnable(){

			public void run() 
			{
				handleDataSync(incomingData);
			}
        });
	}
	
	/**
	 * Handle the incoming data synchronously. This method must be called on the Swing event pump thread when a
	 * table update is occurring
	 */
	private void handleDataSync(final ITimeslicedResultSet incomingData) 
	{
		/* Algorithm: Keep a set of Strings indicating which Keys are included in this timeslice. At the end of processing
		 * any Rows whose Key is not included will be removed. 
		 */
		Set rowsInThisTimeslice = new HashSet<String>();
		
		// initialize unknown alert status for all rows
		for (Row row : fRowData)
		{
			// updateAggregateAlertStatus only ever raises the level, so this reset is what lets a
			// row's status fall back when its values improve.
			row.initializeAggregateAlertStatus();
		}
		
		Iterator<MetricData> itemIter = incomingData.iterator();
		while (itemIter.hasNext())
		{
			MetricData incomingMetricData = itemIter.next();
			String incomingMetricDataKey = getRowKeyForMetric(incomingMetricData);
			String metricPath = incomingMetricData.getAgentMetric().getAgentMetricPrefix().getPathURL();

			
			// The first metric of the first live slice sets the location prefix that every tracker
			// is built from. Historical ranges never create trackers.
			if(!isInitialized && fTablePanel.getHistoricalRange().isLive())
			{
				fLocationMetricPrefix = incomingMetricData.getAgentMetric().getAgentMetricPrefix();
				subscribeAlertConfigListeners();
			}
			// Only metrics under the backend pattern or one of the two path prefixes make rows.
			// Any other metric is ignored and adds no key to rowsInThisTimeslice.
			boolean isIncludedPath = metricPath.contains(Messages.getString("AppMapPhysicalTableModel.BackendsMetricPathPattern")) //$NON-NLS-1$
					|| metricPath.startsWith(Messages.getString("AppMapPhysicalTableModel.MetricPathPrefixPattern")) //$NON-NLS-1$
			        || metricPath.startsWith(Messages.getString("AppMapPhysicalTableModel.BusinessMetricPathPrefixPattern")); //$NON-NLS-1$
			// Absent values are skipped, so a prefix whose metrics report no value in this slice
			// loses its row below.
			if (!incomingMetricData.getDataValue().dataIsAbsent() &&
				isIncludedPath)
			{
				Row row = fRowMap.get(incomingMetricDataKey);
				if (row == null)
				{
					// A new row is appended and announced at once. For example, with 4 rows
					// already present, the insert event is for index 4.
					row = new Row(incomingMetricDataKey);
					row.updatePath(incomingMetricData);
					fRowMap.put(incomingMetricDataKey, row);
					fRowData.add(row);
					fireTableRowsInserted(fRowData.size() - 1, fRowData.size() - 1);
				}
				// A prefix counts as present only if some column matched its metric name. A metric
				// whose name fits no column does not keep its row alive.
				boolean dataWritten = row.update(incomingMetricData);
				if(dataWritten)
					rowsInThisTimeslice.add(incomingMetricDataKey);
			}
		}
		// Remove Rows whose Keys were not included in rowsInThisTimeslice Set
		ListIterator eachRow = fRowData.listIterator();
		while (eachRow.hasNext())
		{
			Row row = (Row)eachRow.next();
			if (!rowsInThisTimeslice.contains(row.getKey()))
			{
				// Called after next, previousIndex gives the index of the row just returned. That
				// is the index the view still knows it by, before remove shifts later rows up.
				int removed = eachRow.previousIndex();
				eachRow.remove();
				fRowMap.remove(row.getKey());
				fireTableRowsDeleted(removed, removed);
			}
		}
		// All remaining rows are reported as updated, since metric values and status may have
		// changed in any of them.
		fireTableRowsUpdated(0, fRowMap.size() -1);
	}

	private void subscribeAlertConfigListeners()
	{
		// Creates one tracker for each of columns 3 to 7, each following fColumnMetricTypes[i]
		// under the prefix from getAgentMetricPrefix. The list order must match column order for
		// the index arithmetic in update and getBackgroundColorAt.
		for(int i=AppMapPhysicalTableModel.kColumnOffset; i<fColumnNames.length; i++)
		{
			TriageMapContributingAlertTracker alertTracker = new TriageMapContributingAlertTracker(
					getAgentMetricPrefix(),
					fColumnMetricTypes[i], 
					fUIServices);
			fContributingAlertTrackers.add(alertTracker);
		}
		isInitialized = true;
	}

	private String getRowKeyForMetric(MetricData incomingMetricData)
	{
		// The full path of the metric's own prefix becomes the row key, so metrics that share a
		// prefix land in one row, each in its own column.
		MetricPrefix prefix = incomingMetricData.getMetric().getMetricPrefix();
		String key = prefix.getFullPathURL();
		return key;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification#queryComplete()
	 */
	public void queryComplete() throws ConnectionException
	{
		fFeedback.debug( Messages.getString("AppMapPhysicalTableModel.DebugQueryCompleteMessage") ); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification#reportException(java.lang.Exception)
	 */
	public void reportException(Exception e) throws ConnectionException
	{
		fFeedback.error(Messages.getString("AppMapPhysicalTableModel.ReportExceptionMessage") + e.getLocalizedMessage() ); //$NON-NLS-1$
		fFeedback.debug(Messages.getString("AppMapPhysicalTableModel.DebugReportExceptionMessage") + e); //$NON-NLS-1$
	}

	@Override
	public ModelType getModelType()
	{
		return ModelType.LOCATIONSMODEL;
	}

	private class Row
	{
		private Object[] fRowColumnData;
		private Object fKey;
		private MetricData fData;

		public Row(Object prefix)
		{
			fKey = prefix;
			fRowColumnData = new Object[getColumnCount()];
		}

		public void updatePath(MetricData incomingMetricData)
		{
			// Infer host and agent name from the metric itself
			fData = incomingMetricData;

			String host = incomingMetricData.getAgentName().getHost();

			String agent = incomingMetricData.getAgentName().getAgentName();

			fRowColumnData[1] = agent;
			fRowColumnData[2] = host;

			// reset aggregate alert status
			initializeAggregateAlertStatus();
		}
		
		private void initializeAggregateAlertStatus()
		{
			fRowColumnData[0] = AlertType.getAlertTypeForAlertValue(0);
		}

		public Object getKey()
		{
			return fKey;
		}

		public String getPath()
		{
			return fData.getAgentMetric().getAgentMetricPrefix().getPathURL();
		}

		public Object getData(int columnIndex)
		{
			return fRowColumnData[columnIndex];
		}

		/*
		 * Gets the underlying metric data
		 */
		public MetricData getMetricData()
		{
			return fData;
		}

		/*
		 * Updates the row from a inMetricData. Does nothing if inMetricData does not contribute to the row.
		 *
		 * @returns true if there was anything to update
		 */
		public boolean update(MetricData data)
		{
			boolean dataChanged = false;

			// Every column is tested against this one metric by name, and each column that matches
			// is overwritten.
			for( int i = 0; i < getColumnCount(); i++ )
			{
				Object rowData = getRowData(data, getColumnName(i));
				if ( rowData != null )
				{
					fRowColumnData[i] = rowData;
					// Thresholds are checked only for live data, for metric columns (index 3 or
					// more), and once trackers exist. The value is cast to Long because getRowData
					// returns a Long.
					if(fTablePanel.getHistoricalRange().isLive() && // update aggregate alert level for live data
						i>AppMapPhysicalTableModel.kColumnOffset-1 &&
						fContributingAlertTrackers.size()>0)
					{
						Long value = (Long)rowData;
						
						TriageMapContributingAlertTracker tracker = 
							fContributingAlertTrackers.get(i-AppMapPhysicalTableModel.kColumnOffset);
						ThresholdValue threshold = tracker.getThresholdValue();
						if(threshold!=null)
						{
							// Danger maps to alert value 3, caution to 2 and anything else to 1. A
							// danger value in one column therefore raises the row to 3 even if
							// another column is only at caution.
							if(threshold.isDanger(value.longValue()))
								updateAggregateAlertStatus(AlertType.getAlertTypeForAlertValue(3));
							else if(threshold.isCaution(value.longValue()))
								updateAggregateAlertStatus(AlertType.getAlertTypeForAlertValue(2));
							else
								updateAggregateAlertStatus(AlertType.getAlertTypeForAlertValue(1));
						}
					}
					dataChanged = true;
				}
			}

			return dataChanged;
		}

		/**
		 * Returns a value if the incoming data is valid for the column indicated by columnName. Returns null if the data is not
		 * valid for the column.
		 */
		private Object getRowData(MetricData data, String columnName)
		{
			// the metric name determines whether the data is valid for this column
			String metric = data.getMetric().getName();
			// fMetricColumnMap.get returns null for a label it does not hold, and
			// equalsIgnoreCase(null) is false, so such a column never matches.
			if( metric.equalsIgnoreCase(fMetricColumnMap.get(columnName)) )
			{
				String metricValue = data.getDataValue().getValueAsString();
				// The value is parsed from its string form, so a string that is not a whole number
				// makes the Long constructor throw NumberFormatException.
				return new Long( metricValue  );
			}

			// metric name didn't match the column name
			return null;
		}
		
		public void updateAggregateAlertStatus(AlertType alertStatus)
		{
			AlertType currentStatus = (AlertType)fRowColumnData[0];
			// Keeps the highest level seen according to AlertType's compareTo, so a caution that
			// arrives after a danger leaves danger in place.
			if( currentStatus != null && currentStatus.compareTo(alertStatus) < 0 )
			{
				fRowColumnData[0] = alertStatus; 
			}
		}

		/**
		 * An agent that the agent manager returns as null counts as unmounted. A
		 * ConstructNotFoundException is logged, and the method then returns false.
		 */
		public boolean rowIsUnmountedAgent()
		{
			boolean isUnmounted = false;
			try
			{
				ThornhillAgent agent = fUIServices.getAllManagersHandle().getAgentManager().findAgent(fData.getAgentName());
				if(agent==null)
					isUnmounted = true;
			}
			catch (ConstructNotFoundException e)
			{
				fFeedback.error(MessageFormat.format(Messages.getString("AppMapPhysicalTableModel.DebugAgentLookupFailedMessage"), fData.getAgentName()));  //$NON-NLS-1$
				fFeedback.debug(MessageFormat.format(Messages.getString("AppMapPhysicalTableModel.DebugAgentLookupFailedMessage"), fData.getAgentName()), e); //$NON-NLS-1$
			}
			return isUnmounted;
		}
	}
	@Override
	public Color getBackgroundColorAt(int unsortedRow, int columnIndex)
	{
		Color backgroundColor = null;
		
		// Colors apply only in live mode, to metric columns, once trackers exist. For example,
		// column 5 consults tracker 2.
		if(fTablePanel.getHistoricalRange().isLive() && 
			fContributingAlertTrackers.size()>0 &&
			columnIndex>kColumnOffset-1)
		{
			TriageMapContributingAlertTracker tracker = fContributingAlertTrackers.get(columnIndex-kColumnOffset);
			ThresholdValue threshold = tracker.getThresholdValue();
			if(threshold!=null)
			{
				// Danger gives the red alert color and caution gives yellow. Anything else leaves
				// null, so the cell keeps the default background.
				Long value = (Long)fRowData.get(unsortedRow).getData(columnIndex);
				if(value !=null)
				{
					if(threshold.isDanger(value.longValue()))
						backgroundColor = AlertStatus.RED.getAlertColor();
					else if(threshold.isCaution(value.longValue()))
						backgroundColor = AlertStatus.YELLOW.getAlertColor();
				}
			}
		}
		
		return backgroundColor;
	}
	
	/**
	 * Derives the prefix the alert trackers follow from the location prefix captured in
	 * handleDataSync, so it needs that prefix set first. When neither pattern matches, or the
	 * helper throws, the previously stored fAgentMetricPrefix is returned.
	 */
	public AgentMetricPrefix getAgentMetricPrefix()
    {
        // first check the if the location path is for a URL
        if (fLocationMetricPrefix.getPathURL().startsWith(Messages.getString("AppMapPhysicalTableModel.MetricPathPrefixPattern"))) //$NON-NLS-1$
        {
            // Segment 2 holds the frontend name. For backend paths with more than six segments,
            // segment 6 holds the backend name. A frontend with no backend gets a health-summary
            // prefix, and otherwise a frontend-to-backend call summary prefix is built.
            String frontendName = fLocationMetricPrefix.getSegment(2);
            String backendName = null;

            // for back-end metrics, grab the back-end name from the path
            if (fLocationMetricPrefix.getPathURL().contains(Messages.getString("AppMapPhysicalTableModel.BackendsMetricPathPattern")) && fLocationMetricPrefix.getSegmentCount() > 6) //$NON-NLS-1$
            {
                backendName = fLocationMetricPrefix.getSegment(6);
            }
            try
            {
                if ((backendName == null) && frontendName != null)
                {
                    // frontend health summary
                    fAgentMetricPrefix = AppMapMetricUtil.getFrontendHealthSummaryMetricPrefix(frontendName);
                }
                else
                {
                    // front-end to back-end call summary metric prefix
                    fAgentMetricPrefix = AppMapMetricUtil.getFEBackendCallSummaryMetricPrefix(frontendName, backendName);
                }
            }
            catch (Exception e)
            {
               fUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(e);
            }
        }
        else if (fLocationMetricPrefix.getPathURL().startsWith(Messages.getString("AppMapPhysicalTableModel.BusinessMetricPathPrefixPattern")) //$NON-NLS-1$
                && fLocationMetricPrefix.getSegmentCount() == 4)
        {
            try
            {
                // Only business paths with exactly four segments are mapped, and segments 1 to 3
                // become the three summary arguments.
                fAgentMetricPrefix = AppMapMetricUtil.getBTCSummaryMetricPrefix(
                        fLocationMetricPrefix.getSegment(1),
                        fLocationMetricPrefix.getSegment(2),
                        fLocationMetricPrefix.getSegment(3));
            }
            catch (Exception e)
            {
                fUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(e);
            }
        }
		return fAgentMetricPrefix;
	}
    
    /**
     * rowIndex is the unsorted model index. The prefix returned is the one whose full path serves
     * as that row's key.
     */
    public MetricPrefix getJumpTargetPrefix(  int rowIndex )
    {
        Row row = fRowData.get( rowIndex );
        MetricPrefix prefix = row.getMetricData().getMetric().getMetricPrefix();
        return prefix;
    }
}
