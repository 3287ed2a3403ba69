package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapDataNotifier;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Callback mechanism for processing Resource Alert Metric Data Results for Components
 */
public class ResourceAlertMetricDataNotification extends AMetricDataNotification
{
	private TypeViewerHelper fHelper;
	private IModuleFeedbackChannel fLog;
	
	private ILocMapDataNotifier fNotifier;
	private String fComponentName;
	
	/**
	 * Constructor
	 * 
	 * @param helper				Collection of utility classes
	 * @param notifier			Notifier to send update to
	 * @param componentName		Name of the component the results belong to
	 */
	public ResourceAlertMetricDataNotification(TypeViewerHelper helper, ILocMapDataNotifier notifier, String componentName)
	{
		fHelper = helper;
		fLog = fHelper.getFeedback();
		
		fNotifier = notifier;
		fComponentName = componentName;
	}
	
	/**
	 * Handle incoming MetricData Notification results
	 * 
	 * @param incomingData					Incoming result set
	 */
	public void handleData(ITimeslicedResultSet incomingData)
	{
		fLog.debug(Messages.getString("LocMap.MetricDataNotification.ResultSetStart", Integer.valueOf(incomingData.getCount())));
		
		HashMap<MetricPrefix, HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix, HashSet<MetricData>>();
		// collate MetricData results into a nicer form
		try
		{
			// The processor fills metricDataRearranged as a side effect, grouping the data by
			// metric prefix.
			incomingData.processMetrics(new MetricDataProcessor(metricDataRearranged));
		}
		catch(IncompatibleTypesException ite)
		{
			fLog.error(Messages.getString("LocMap.MetricDataNotification.ErrorProcessingQueryResults"), ite);
			return;
		}
		finally
		{
			// Runs even after the return in the catch. The notifier therefore always gets the map:
			// partly filled if processing failed midway, possibly empty if it failed at once. It
			// also runs before an unchecked exception propagates.
			fLog.debug(Messages.getString("LocMap.MetricDataNotification.ResultSetFinish"));
			fNotifier.updateResourceAlertMetricData(fComponentName, metricDataRearranged);
		}
	}
}
