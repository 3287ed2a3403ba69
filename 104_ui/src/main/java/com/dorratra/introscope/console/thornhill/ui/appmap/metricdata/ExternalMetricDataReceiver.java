/*
 * Receives timesliced metric data pushed for a query. On the helper's asynchronous executor it
 * groups each slice by agent and metric prefix, then hands the slice to the listening
 * MetricDataManager as CE metric data. A persistent preference can switch this off; then each
 * delivery only closes the regular query held by the manager's CE query executor. The listener is
 * read under a lock when the task runs, so clearing it with setListener(null) makes later
 * deliveries do nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.util.HashMap;
import java.util.HashSet;

public class ExternalMetricDataReceiver extends AMetricDataNotification {

	private final TypeViewerHelper fTypeViewerHelper;
	private MetricDataManager fMetricDataManager;
	private boolean fEnableMapMetrics;
	private final Object fLock = new Object();
	/**
	 * Matches any agent through a pattern in each of the four name parts; it stays null if
	 * AgentName rejects the pattern.
	 */
	public static AgentName kMatchAnyAgent;
	static {
		try {
			kMatchAnyAgent = AgentName.getAgentName("(.*)", "(.*)", "(.*)", "(.*)");
		} catch (BadlyFormedNameException ignored) {
		}
	}

	public ExternalMetricDataReceiver(TypeViewerHelper server, MetricDataManager listener, MetricDataQuery query) {
		fTypeViewerHelper = server;
		fMetricDataManager = listener;
		fEnableMapMetrics = true;

		Object enableMapMetrics =
			fTypeViewerHelper.getPreferencesManager().getPersistentProperties().get("introscope.workstation.enable.map.metrics");
		// Map metrics default to enabled. Boolean.valueOf gives true only for the trimmed text
		// "true" in any letter case, so a value such as "false", "no" or "0" disables them.
		if (enableMapMetrics != null) {
			if (!Boolean.valueOf(enableMapMetrics.toString().trim())) fEnableMapMetrics = false;
		}
	}

	public void handleData(final ITimeslicedResultSet incomingData) {
		handleData(new ITimeslicedResultSet[] { incomingData });
	}

	public void handleData( final ITimeslicedResultSet[] incomingData) {
		try {
			// execute the arranging of metric data asynchronously
			fTypeViewerHelper.executeAsync(new Runnable() {
				public void run() {

					// The listener may have been cleared in the meantime
					MetricDataManager dataManager;
					// The listener is copied under fLock and only the local copy is used, so a
					// concurrent setListener cannot switch it partway through this run.
					synchronized (fLock) {
						dataManager = fMetricDataManager;
					}
					if (dataManager == null) return;

					if( !fEnableMapMetrics ) {
						dataManager.getCEDataQueryExecutor().closeCurrentQuery();
						return;
					}

					// Each slice is arranged and passed on separately, in array order, which gives
					// one setCEMetricData call per slice.
					for (int i = 0; i < incomingData.length; i++) {						
						ITimeslicedResultSet timeslice = incomingData[i];						
						dataManager.setCEMetricData(arrangeMetricData(timeslice));						
					}

				}
			});
		} catch (InterruptedException ie) {
			fTypeViewerHelper.getFeedback().error(ie);
		}
	}

	public void reportException(Exception e) {
		fTypeViewerHelper.getFeedback().error(e);
	}

	private HashMap<MetricPrefix,HashSet<MetricData>> arrangeMetricData( ITimeslicedResultSet timeslicedata ) {
		HashMap<MetricPrefix,HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix,HashSet<MetricData>>();
		for( MetricData metricData : timeslicedata ) {
			// Absent values and string values are skipped. Example: three data items for one agent
			// under one metric prefix, one of them absent, yield one map entry whose set holds the
			// other two.
			if(	!metricData.getDataValue().dataIsAbsent() && !(metricData.getDataValue() instanceof StringTimeslicedValue) ) {
				MetricPrefix mp = MetricPrefix.getMetricPrefix( metricData.getAgentName(), metricData.getAgentMetric().getAgentMetricPrefix() );
				HashSet<MetricData> metricDataSet = metricDataRearranged.get( mp );
				if( metricDataSet == null ) {
					metricDataRearranged.put( mp, metricDataSet = new HashSet<MetricData>() );
				}
				metricDataSet.add( metricData );
			}
		}
		return metricDataRearranged;
	}

	public MetricDataManager getListener() {
		return fMetricDataManager;
	}

	public void setListener(MetricDataManager listener) {
		synchronized (fLock) {
			fMetricDataManager = listener;
		}
	}

}
