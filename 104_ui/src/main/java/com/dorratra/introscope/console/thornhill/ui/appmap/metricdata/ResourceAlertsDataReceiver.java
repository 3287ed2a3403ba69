/*
 * Receives time-sliced metric query results, regroups them into a map of metric prefix to sets of
 * metric data, and pushes that map into a resource metrics table model. Incoming results are
 * handed to the Swing event thread, where they are processed and the table model is updated, so
 * the model is only touched from that thread. Processing errors and reported exceptions go to the
 * helper's feedback channel.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.table.AppMapResourceMetricsTableModel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataProcessor;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.SwingUtilities;

public class ResourceAlertsDataReceiver extends AMetricDataNotification
{
	private final TypeViewerHelper fTypeViewerHelper;
	private final IModuleFeedbackChannel fFeedback;
	private final AppMapResourceMetricsTableModel fListener;
	/**
	 * Passed unchanged to the table model with every update; the deprecated constructor always
	 * sets it to true.
	 */
	private final boolean fLive;
	
	/**
	 * @deprecated 
	 */
	@Deprecated
	public ResourceAlertsDataReceiver(TypeViewerHelper helper, AppMapResourceMetricsTableModel listener)
	{
		fTypeViewerHelper = helper;
		fFeedback = fTypeViewerHelper.getFeedback();
		fListener = listener;
		fLive = true;
	}
	
	/**
	 * Initializes this ResourceAlertsDataReceiver.
	 * 
	 * @param helper The {@link TypeViewerHelper} to use.
	 * @param listener The {@link AppMapResourceMetricsTableModel} to report information to.
	 * @param live Boolean representing whether or not query is of live Metrics.
	 */
	public ResourceAlertsDataReceiver(TypeViewerHelper helper, AppMapResourceMetricsTableModel listener, boolean live)
	{
		fTypeViewerHelper = helper;
		fFeedback = fTypeViewerHelper.getFeedback();
		fListener = listener;
		fLive = live;
	}
	
	/**
	 * Returns at once; the work runs later on the Swing event thread, after any events already
	 * queued there.
	 */
	public void handleData(final ITimeslicedResultSet incomingData)
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					handleDataAsync(incomingData);
				}
			}
		);
	}

	private void handleDataAsync(ITimeslicedResultSet incomingData)
	{
		// A fresh map for each result set, so each update gives the table model only this set's
		// regrouped data.
		HashMap<MetricPrefix, HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix, HashSet<MetricData>>();
		try
		{
		    incomingData.processMetrics(new MetricDataProcessor(metricDataRearranged));
		}
		catch (IncompatibleTypesException e)
		{
		    fFeedback.error(Messages.getString("LocMap.MetricDataNotification.ErrorProcessingQueryResults"), e);
			// The return still runs the finally block, so the table model receives whatever the
			// processor had put in the map before the failure.
			return;
		}
		finally
		{
			// The listener is updated even when processing failed
			fListener.updateMetricsAndAlertsData(metricDataRearranged, fLive);		
		}
	}

	public void reportException(Exception exception)
	{
		fTypeViewerHelper.getFeedback().error(exception);
	}

}
