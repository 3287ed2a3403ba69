/*
 * Builds a Swing table model with one row per metric prefix path found under "Agent
 * Stats|Resources". Each row shows an alert status, the agent, the host and six numeric resource
 * values. updateMetricsAndAlertsData is the entry point for each time slice. In live mode it first
 * copies alert levels into the panel's alert cache, then creates or updates rows, deletes rows
 * that got no data and hides columns that are empty. Cell colours and tooltips build alert keys
 * from a row's alert prefix plus a kResourceAlertMetrics entry and read them from that cache.
 * Tooltips also start an asynchronous source-path lookup whose callback fills fResourcePathMap.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IResourceMetricCallback;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IReverseResourceMetricLookup;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.ResourceMetricNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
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

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AppMapResourceMetricsTableModel extends AppMapTableModel {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Header text per column; the array order fixes column indices 0 to 8 and must line up with
	 * fColumnMetricNames and kColumnClasses.
	 */
	private static final String[] fColumnNames =
		{
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.StatusLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.AgentLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.HostLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.CpuUtilizationLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.GCTimeLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.ThreadsUsedLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.ThreadsAvailableLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.JDBCUsedLabel"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.JDBCAvailableLabel")
		};
	
	/**
	 * Metric name each column is filled from, paired by index with fColumnNames in the
	 * constructor; Row.getRowData matches incoming metric names against these ignoring case.
	 */
	private static final String[] fColumnMetricNames =
	{
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.StatusValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.AgentValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.HostValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.CpuUtilizationValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.GCTimeValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.ThreadsUsedValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.ThreadsAvailableValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.JDBCUsedValue"),
		com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourceMetricsTableModel.JDBCAvailableValue")
	};
	
	/**
	 * Status holds an AlertType, agent and host are strings, and the six resource columns hold the
	 * Long values Row.getRowData creates.
	 */
	private static final Class[] kColumnClasses = new Class[]
		{ AlertType.class, String.class, String.class, Long.class, Long.class, Long.class, Long.class, Long.class, Long.class };

	/**
	 * Keyed by header text, because Row.update looks a column's metric name up through
	 * getColumnName(i).
	 */
	private HashMap<String, String> fMetricColumnMap;
	/**
	 * Rows in table order, so indices here are the model row indices the table asks for.
	 */
	private List<Row> fRowData = new ArrayList<Row>();
	/**
	 * The same Row objects keyed by prefix path; populateMetricData and clear change this map and
	 * fRowData together so they hold the same rows.
	 */
	private Map<String, Row> fRowMap = new HashMap<String, Row>();
	/**
	 * Maps "rowKey:metricName" to the source attribute URL; getSourceMetricPath reads it and
	 * ResourceMetricPathNotification writes it.
	 */
	private Map<String, String> fResourcePathMap = new HashMap<String, String>();
	
	/**
	 * getSourceMetricPath checks this for null before sending any request.
	 */
	private IReverseResourceMetricLookup fResourceMetricsService;
	
	/**
	 * Columns above this index are resource columns; column c uses kResourceAlertMetrics[c - 2],
	 * so CPU at column 3 uses index 1 and JDBC available at column 8 uses index 6.
	 */
	private final static int kColumnOffSet = 2;
	
	/*
	 * this is the prefix for resource metric values
	 */
	public static final String kResourceMetricsNode = "Agent Stats|Resources";
	
	public static final String kResourceAlertsNamePrefix = "APM Resources_";
	public static final String kResourceAlertsNamePrefixWithColon = ":" + kResourceAlertsNamePrefix;
	public static final String kResourceAlertsPrefix = "Alerts|Triage Map Configurations|By Agent";
	
	public static final String kAgentResourceSummaryPrefix = ":Resource Summary";
	public static final String kCpuResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "% CPU Utilization (Host)";
	public static final String kMemoryResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "% Time Spent in GC";
	public static final String kThreadsUsedResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "Threads in Use";
	public static final String kThreadsAvailableResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "Threads Available";
	public static final String kConnectionsUsedResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "JDBC Connections in Use";
	public static final String kConnectionsAvailableResourceAlertMetric = kResourceAlertsNamePrefixWithColon + "JDBC Connections Available";
	/**
	 * populateAlertData only reads alert metrics whose prefix starts with this path, and
	 * Row.updatePath starts every row's alert prefix with it.
	 */
	public static final String kCustomMetricAgent = "SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)";
	
	/**
	 * Every entry begins with ":", so appending one to a row's alert prefix yields the same
	 * "prefixPath:metricName" form populateAlertData caches; index 0 serves the status column.
	 */
	public static final String[] kResourceAlertMetrics =
	{
		kAgentResourceSummaryPrefix,
		kCpuResourceAlertMetric,
		kMemoryResourceAlertMetric,
		kThreadsUsedResourceAlertMetric,
		kThreadsAvailableResourceAlertMetric,
		kConnectionsUsedResourceAlertMetric,
		kConnectionsAvailableResourceAlertMetric
	};

	
	public AppMapResourceMetricsTableModel(AppMapTablePanel panel, IUserInterfaceServices uiServices) {
		super(uiServices, panel);
		fMetricColumnMap = new HashMap<String, String>();
		
		// If the two arrays differed in length the map would stay empty and no metric would fill
		// any column.
		if (fColumnNames.length == fColumnMetricNames.length) {
			for (int i = 0; i < fColumnNames.length; i++) {
				fMetricColumnMap.put(fColumnNames[i], fColumnMetricNames[i]);
			}
		}
		
		fResourceMetricsService = MessageServiceFactory2.getServiceSafe(fUIServices.getMainPO(), IReverseResourceMetricLookup.class);

	}

	/**
	 * Only the rows and cached source paths are dropped; the panel's alert cache is left as it is.
	 */
	@Override
	public void clear()
	{
		fRowMap.clear();
		fRowData.clear();
		fResourcePathMap.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Only resource columns are coloured. For example, column 4 looks up the row's prefix plus
	 * kMemoryResourceAlertMetric; level 2 gives yellow, level 3 red, and anything else null.
	 */
	@Override
	public Color getBackgroundColorAt(int unsortedRow, int columnIndex) {
		Color backgroundColor = null;
		if (columnIndex > kColumnOffSet)
		{
			Row row = fRowData.get(unsortedRow);
			// for resource metrics the kResourceAlertMetrics array needs to have 1 element per resource column, as resource columns
			// have a one to one mapping with alert messages.
			StringBuffer sb = new StringBuffer();
			sb.append(row.getAgentAlertPrefix());
			sb.append(kResourceAlertMetrics[columnIndex - kColumnOffSet]);
			Integer alertStatus = fTablePanel.getResourceAlertStatus(sb.toString());
			
			if (alertStatus != null) {
				if (alertStatus.intValue() == 2) {
					backgroundColor = AlertStatus.YELLOW.getAlertColor();
				} else if (alertStatus.intValue() == 3) {
					backgroundColor = AlertStatus.RED.getAlertColor();
				}
			}
		}
		return backgroundColor;
	}

	@Override
	public int getColumnCount() {
		return fColumnNames.length;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int col) {
		return fColumnNames[col].toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(int c) {
		return kColumnClasses[c];
	}
	
	@Override
	public int getRowCount() {
		return fRowData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SwingAssertion.assertSwingSafe();
		// A row index past the end yields null instead of an exception.
		if (rowIndex >= fRowData.size())
		{
			return null;
		}
		Row row = fRowData.get(rowIndex);
		return row.getData(columnIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int row, int column) 
	{
		return false;
	}
	
	/**
	 * Status and resource columns get an HTML alert tooltip, while agent and host get an empty
	 * string. Column 0 uses the summary entry and column c above 2 uses entry c - 2. A missing
	 * alert level shows as level 0.
	 */
	@Override
	public String getTooltipAt(int rowIndex, int columnIndex) {
		Row row = fRowData.get(rowIndex);
		StringBuffer sb = new StringBuffer();
		StringBuffer alertHtml = new StringBuffer();
		if (columnIndex == 0 || columnIndex > kColumnOffSet) {
			sb.append(row.getAgentAlertPrefix());
			sb.append(kResourceAlertMetrics[columnIndex == 0 ? columnIndex : columnIndex - kColumnOffSet]);
			Integer alertStatus = fTablePanel.getResourceAlertStatus(sb.toString());
			// The buffer is reused: it first held the alert key and now holds the visible label
			// text.
			sb.delete(0, sb.length());
			sb.append(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("Map.Tooltip.LocationAlertLabel"));
			// with no alert status, 0 (none) is used.
			sb.append(fTablePanel.getOwnerTypeviewer().getAlertString(alertStatus == null ? 0 : alertStatus.intValue()));
			alertHtml.append("<html><body><table cellspacing=0 cellpadding=0 width=\"100%\">"); //$NON-NLS-1$
			alertHtml.append(sb.toString());
			// Null for column 0 and on the first hover of a column, since the lookup is only
			// started then; a later tooltip shows the path once the callback has stored it.
			String sourcePath = row.getSourceMetricPath(columnIndex);
			if (sourcePath != null) {
				alertHtml.append("<tr><td align=left>"); //$NON-NLS-1$
				// Use &nbsp; to add some space before the source path.
				alertHtml.append("&nbsp;");
				alertHtml.append(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("Map.Tooltip.AgentAlertSource", sourcePath)); //$NON-NLS-1$
				alertHtml.append("</td></tr>"); //$NON-NLS-1$
			}
			alertHtml.append("</table></body></html>");
			
		}
		return alertHtml.toString();
	}

	public boolean isUnmountedAgent(int rowIndex) {
		Row row = fRowData.get(rowIndex);
		return row.rowIsUnmountedAgent();
	}
	
	/**
	 * Uses the MetricData the row was created from, set in Row.updatePath.
	 */
	public MetricPrefix getJumpTargetPrefix(int rowIndex) {
		Row row = fRowData.get(rowIndex);
		MetricPrefix prefix = row.getMetricData().getMetric().getMetricPrefix();
		return prefix;
	}
	
	/*
	 * Hides columns that have no data in any row, and restores the width of hidden columns that have data again
	 */
	private void processColumnVisibility()
	{
		// A column counts as filled if any row holds a non-null value. Non-live updates null the
		// status column of every updated row, so it hides when all rows are historical. A hidden
		// column that gets data again copies column 1's widths.
		for (int i = 0; i < fColumnMetricNames.length; i++) {
			Boolean isColumnEmpty = true;
			for (Row row : fRowData) {
				if (row.getData(i) != null) {
					isColumnEmpty = false;
				}
			}
			TableColumnModel columnModel = fTablePanel.getTable().getColumnModel();
			TableColumn column = columnModel.getColumn(i);
			if (isColumnEmpty) {
				column.setMaxWidth(0);
				column.setMinWidth(0);
				column.setPreferredWidth(0);
			} else {
				if (column.getPreferredWidth() == 0) {
					column.setMaxWidth(columnModel.getColumn(1).getMaxWidth());
					column.setMinWidth(columnModel.getColumn(1).getMinWidth());
					column.setPreferredWidth(columnModel.getColumn(1).getPreferredWidth());
				}
			}
		}
		
	}
	
	/*
	 * the row key is the full path of the metric's prefix
	 */
	private String getRowKeyForMetric(MetricData incomingMetricData) {
		String key = incomingMetricData.getMetric().getMetricPrefix().getFullPathURL();
		return key;
	}
	
	@Override
	public ModelType getModelType() {
		return ModelType.RESOURCESMODEL;
	}

	/**
	 * One table row: its cell values, the MetricData that created it and the alert prefix used to
	 * build its alert keys.
	 */
	private class Row {
		private Object [] fRowColumnData; 
		private Object fAgentMetricIdentifier;
		private MetricData fData;
		/**
		 * Empty until updatePath runs, so alert keys built before then start with the bare suffix.
		 */
		private String kAgentAlertMetricPrefix = "";
		
		public Row(Object prefix) {
			fAgentMetricIdentifier = prefix;
			// Cells start null, so a column stays empty until a matching metric arrives.
			fRowColumnData = new Object[getColumnCount()];
		}
		
		public void initializeAggregateAlertStatus() {
			// reset the status column to no alert
			fRowColumnData[0] = AlertType.getAlertTypeForAlertValue(0);
		}
		
		public Object getKey() {
			return fAgentMetricIdentifier;
		}
		
		public String getAgentAlertPrefix() {
			return kAgentAlertMetricPrefix;
		}
		
		/**
		 * The key is the row's prefix path, ":" and the column's metric name. If no entry exists,
		 * a request is sent and null returned at once; each call repeats the request until the
		 * callback stores a result.
		 */
		public String getSourceMetricPath(int columnIndex) {
			if (columnIndex > kColumnOffSet) {
				String lookupKey = fAgentMetricIdentifier + ":"+ fColumnMetricNames[columnIndex];
				String sourcePath = fResourcePathMap.get(lookupKey);
				if (!fResourcePathMap.containsKey(lookupKey) && sourcePath == null) {
					ResourceMetricNotification callback =
						new ResourceMetricNotification(fUIServices.getMainPO(),
							new ResourceMetricPathNotification(lookupKey));
					if (fResourceMetricsService != null) {
						try {
							AgentMetric agentMetric = AgentMetric.getAgentMetric(fData.getAgentMetric().getAgentMetricPrefix(), fColumnMetricNames[columnIndex], 15);
						fResourceMetricsService.findResourceMetricSourcePath(callback, fData.getAgentName(), agentMetric);
						} catch (ConnectionException e) {
							// A lost connection is reported to the user and in debug output, and
							// the tooltip shows no source path.
							fFeedback.error(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.ConnectionExceptionMessage")); //$NON-NLS-1$
							fFeedback.debug(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.ConnectionExceptionMessage") + e.getMessage()); //$NON-NLS-1$
						} catch (BadlyFormedNameException e) {
							e.printStackTrace();
						}
					}
				}
				return sourcePath;
			}
			return null;
		}

		public Object getData(int columnIndex) 
		{ 
			return fRowColumnData[columnIndex];
		}
		
		public MetricData getMetricData()
		{
			return fData;
		}
		
		/**
		 * Writes only the columns whose metric name matches this data and returns true if any was
		 * written. In live mode the status comes from the cached summary alert; otherwise the
		 * status cell is set to null.
		 */
		public boolean update(MetricData data, boolean fLive) {
			boolean dataChanged = false;
			for (int i = 0 ; i < getColumnCount() ; i++) {
				Object rowData = getRowData(data, getColumnName(i));
				if (rowData != null) {
					fRowColumnData[i] = rowData;
					dataChanged = true;
				}
			}
			
			if (fLive) {
				StringBuffer sb = new StringBuffer();
				sb.append(kAgentAlertMetricPrefix);
				sb.append(kResourceAlertMetrics[0]);
				Integer alertStatus = fTablePanel.getResourceAlertStatus(sb.toString());
				updateAggregateAlertStatus(alertStatus);
			} else {
				fRowColumnData[0] = null;
			}
			return dataChanged;
		}
		
		
		/**
		 * Fills status with level 0, agent and host. It builds the alert prefix as the custom
		 * metric agent path, the alerts path and the process URL without domain, joined by "|".
		 */
		public void updatePath(MetricData incomingMetricData) {
			fData = incomingMetricData;
			String host = incomingMetricData.getAgentName().getHost();
			String agent = incomingMetricData.getAgentName().getAgentName();
			fRowColumnData[0] = AlertType.getAlertTypeForAlertValue(0);
			fRowColumnData[1] = agent;
			fRowColumnData[2] = host;
			kAgentAlertMetricPrefix = kCustomMetricAgent + "|" + kResourceAlertsPrefix + "|" + fData.getAgentName().getProcessURLWithoutDomain();
		}
		
		/**
		 * The value is parsed from its string form into a Long, so a non-integer string throws
		 * NumberFormatException.
		 */
		private Object getRowData(MetricData data, String columnName) {
			String metric = data.getMetric().getName();
			if (metric.equalsIgnoreCase(fMetricColumnMap.get(columnName)))
			{
				String metricValue = data.getDataValue().getValueAsString();
				return new Long(metricValue);
			}
			return null;
		}

		/**
		 * A missing level or Integer.MAX_VALUE is shown as level 0.
		 */
		public void updateAggregateAlertStatus(Integer alertStatus) {
			AlertType alert;
			if (alertStatus == null || alertStatus == Integer.MAX_VALUE) {
				alert = AlertType.getAlertTypeForAlertValue(0);
			} else {
				alert = AlertType.getAlertTypeForAlertValue(alertStatus);
			}
			fRowColumnData[0] = alert;
		}
		
		/**
		 * True only when the agent manager finds no agent for the row's agent name; a failed
		 * lookup is reported and yields false.
		 */
		public boolean rowIsUnmountedAgent() {
			boolean isUnmounted = false;
			try {
				ThornhillAgent agent;
				agent = fUIServices.getAllManagersHandle().getAgentManager().findAgent(fData.getAgentName());
				if (agent == null) {
					isUnmounted = true;
				}
			} catch (ConstructNotFoundException e) {
				fFeedback.error(MessageFormat.format(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapPhysicalTableModel.DebugAgentLookupFailedMessage"), fData.getAgentName())); //$NON-NLS-1$
				fFeedback.debug(MessageFormat.format(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapPhysicalTableModel.DebugAgentLookupFailedMessage"), fData.getAgentName()), e); //$NON-NLS-1$
			} 
			return isUnmounted;
		}
	}

	/**
	 * Carries the lookup key from getSourceMetricPath so the reply is stored under the same key
	 * the tooltip reads.
	 */
	private class ResourceMetricPathNotification implements IResourceMetricCallback {
		private String fKey;
		
		public ResourceMetricPathNotification(String key) {
			fKey = key;
		}
		
		public void updateReverseResourceMetricPath(AgentMetric path) throws ConnectionException {
			// Writes are done holding the map's lock.
			synchronized (fResourcePathMap) {
				fResourcePathMap.put(fKey, path.getAttributeURL());
			}
		}

		/**
		 * Nothing is held per request, so closing has nothing to release.
		 */
		public void closing() throws ConnectionException { }
	}
	
	/**
	 * Alerts go first in live mode because Row.update reads the summary alert from the cache. In
	 * historical mode the cache is emptied, so no cell is coloured.
	 */
	public void updateMetricsAndAlertsData(HashMap<MetricPrefix, HashSet<MetricData>> metricData, boolean fLive) {
		
		if (fLive)
		{
			populateAlertData(metricData);
		}
		else
		{
			fTablePanel.getResourceAlertsCache().clear();
		}
		populateMetricData(metricData, fLive);
	}

	/**
	 * Metric values are read with Integer.MAX_VALUE as the default for no value, and those metrics
	 * are skipped. For example, a value of 3.0 is stored as level 3 under "prefixPath:metricName".
	 */
	private void populateAlertData(HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
		Set<String> alertsInThisTimeSlice = new HashSet<String>();
		for (MetricPrefix metricPrefix : metricData.keySet())
		{
			if (metricPrefix.getFullPathURL().startsWith(kCustomMetricAgent))
			{
				HashSet<MetricData> metrics = metricData.get(metricPrefix);
				for (MetricData metricDatum : metrics)
				{
					String metricName = metricDatum.getMetric().getName();
					double metricValue = metricDatum.getDataValue().getValueAsDouble(Integer.MAX_VALUE);
					if (metricValue != Integer.MAX_VALUE) {
						int alertStatus = (int) metricValue;
						String alertKey = metricPrefix.getFullPathURL() + ":" + metricName;
						fTablePanel.updateResourceAlertStatusCache(alertKey, alertStatus);
						alertsInThisTimeSlice.add(alertKey);
					}
				}
			}
		}

		// drop cached alerts that were not reported in this time slice
		Map<String, Integer> alertCache = fTablePanel.getResourceAlertsCache();
		// The iterator's remove changes the cache while holding its lock.
		synchronized(alertCache) {
			Iterator<String> iterator = alertCache.keySet().iterator();
			while (iterator.hasNext()) {
				String alertPath = iterator.next();
				if (!alertsInThisTimeSlice.contains(alertPath)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Runs in three steps: reset the status cells in live mode, apply this slice's resource
	 * metrics, then delete rows that got no value. After that it refreshes column visibility and
	 * notifies the table.
	 */
	private void populateMetricData(HashMap<MetricPrefix, HashSet<MetricData>> metricData, boolean fLive) {
		Set<String> agentsInThisTimeSlice = new HashSet<String>();

		if (fLive) {
			for (Row row: fRowData) {
				// reset the status column before the alert values are applied
				row.initializeAggregateAlertStatus();
			}
		}
		
		for (MetricPrefix metricPrefix : metricData.keySet())
		{
			// Only prefixes whose path contains the resource metrics node fill rows; alert
			// prefixes were handled by populateAlertData.
			if (metricPrefix.getFullPathURL().contains(kResourceMetricsNode))
			{
				HashSet<MetricData> metrics = metricData.get(metricPrefix);
				for (MetricData incomingMetricData : metrics)
				{
					String incomingMetricDataKey = getRowKeyForMetric(incomingMetricData);
					// Absent values neither create rows nor mark a row as seen, so the row can be
					// removed below.
					if (!incomingMetricData.getDataValue().dataIsAbsent())
					{
						boolean dataWritten;
						Row row = fRowMap.get(incomingMetricDataKey);
						if (row == null)
						{
							row = new Row(incomingMetricDataKey);
							row.updatePath(incomingMetricData);
							fRowMap.put(incomingMetricDataKey, row);
							fRowData.add(row);
							// New rows are appended, so the insert event covers only the last
							// index.
							fireTableRowsInserted(fRowData.size() - 1, fRowData.size() - 1);
						}
						dataWritten = row.update(incomingMetricData, fLive);
						if (dataWritten)
						{
							agentsInThisTimeSlice.add(incomingMetricDataKey);
						}
					}
				}
			}
		}
		ListIterator<Row> eachRow = fRowData.listIterator();
		while (eachRow.hasNext())
		{
			Row row = eachRow.next();
			// A row is kept only if at least one cell was written this slice, and this includes
			// rows created above.
			if (!agentsInThisTimeSlice.contains(row.getKey()))
			{
				// Read before remove: after next() the previous index is the current row's index,
				// so removing the third row fires a delete for index 2.
				int removed = eachRow.previousIndex();
				eachRow.remove();
				fRowMap.remove(row.getKey());
				fireTableRowsDeleted(removed, removed);
			}
		}
		processColumnVisibility();
		// With no rows left this fires an update for the range 0 to -1.
		fireTableRowsUpdated(0, fRowMap.size() - 1);
	}

}
