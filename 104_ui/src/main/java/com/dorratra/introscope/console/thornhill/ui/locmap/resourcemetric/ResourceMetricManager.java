package com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric;

import com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapDataNotifier;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryBuilder;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IReverseResourceMetricLookup;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.ResourceMetricNotification;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class performs the querying for the Resource Metrics from a given Agent. The Resource Metrics
 * are then interpreted for use in the LocMap.
 */
public class ResourceMetricManager implements ILocMapDataNotifier 
{
	/* Constants related to Resource Metric Queries */
	public static final String kResourceNode = "Agent Stats|Resources";
	/**
	 * Lookups through getResourceMetric use these names. They must equal the metric names returned
	 * by the resource query.
	 */
	public static final String kCpuResourceMetric        = "% CPU Utilization (Host)";
	public static final String kMemoryResourceMetric     = "% Time Spent in GC";
	public static final String kThreadsUsedResourceMetric = "Threads in Use";
	public static final String kThreadsAvailableResourceMetric = "Threads Available";
	public static final String kConnectionsUsedResourceMetric    = "JDBC Connections in Use";
	public static final String kConnectionsAvailableResourceMetric    = "JDBC Connections Available";
	
	public static final String kResourceAlertsNamePrefix = "APM Resources_";
	/**
	 * Example: ":" + "APM Resources_" + "% CPU Utilization (Host)" gives ":APM Resources_% CPU
	 * Utilization (Host)".
	 */
	public static final String kCpuResourceAlertMetric        = ":"+kResourceAlertsNamePrefix+kCpuResourceMetric;
	public static final String kMemoryResourceAlertMetric     = ":"+kResourceAlertsNamePrefix+kMemoryResourceMetric;
	public static final String kThreadsUsedResourceAlertMetric = ":"+kResourceAlertsNamePrefix+kThreadsUsedResourceMetric;
	public static final String kThreadsAvailableResourceAlertMetric = ":"+kResourceAlertsNamePrefix+kThreadsAvailableResourceMetric;
	public static final String kConnectionsUsedResourceAlertMetric    = ":"+kResourceAlertsNamePrefix+kConnectionsUsedResourceMetric;
	public static final String kConnectionsAvailableResourceAlertMetric    = ":"+kResourceAlertsNamePrefix+kConnectionsAvailableResourceMetric;
	/**
	 * Only four of the six alert names are listed; the two "Available" metrics are left out.
	 */
	public static final String[] kResourceAlertMetrics = {kCpuResourceAlertMetric, kMemoryResourceAlertMetric,
		kThreadsUsedResourceAlertMetric, kConnectionsUsedResourceAlertMetric};
	public static final String kCustomMetricAgent = "SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)";
	public static final String kResourceAlertsPrefix = "Alerts|Triage Map Configurations|By Agent";
	
	private final MetricDataQueryBuilder fQueryBuilder;

	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;

	/**
	 * Keyed by metric name alone, not by agent or full path. The first value received for a name
	 * is kept until the next start clears it.
	 */
	private final ConcurrentHashMap<String, MetricData> resourceMetrics = new ConcurrentHashMap<String, MetricData>();
	/**
	 * Copy-on-write lets sendEvent iterate on the async thread while listeners are added or
	 * removed elsewhere.
	 */
	private final CopyOnWriteArrayList<IResourceMetricListener> fListeners = new CopyOnWriteArrayList<IResourceMetricListener>();
	
	private final MetricDataQueryExecutor fQueryExecutor;
	private final ConcurrentHashMap<String, AgentMetric> fReverseResourceMetrics = new ConcurrentHashMap<String, AgentMetric>();
	/**
	 * Stays null if the service could not be obtained at construction; reverse lookups are then
	 * skipped.
	 */
	private IReverseResourceMetricLookup fReverseResourceMetricService;

	/**
	 * @param queryBuilder	Structure to compose the resource metric query with
	 * @param helper	    collection of utility classes
	 */
	public ResourceMetricManager(MetricDataQueryBuilder queryBuilder, TypeViewerHelper helper)
	{
		fQueryBuilder = queryBuilder;		
		fHelper = helper;
		fLog = fHelper.getFeedback();
		fQueryExecutor = new MetricDataQueryExecutor(fHelper);
		
		try
		{
			// Failure to get the service is logged only, so construction still succeeds without
			// reverse lookups.
			fReverseResourceMetricService = MessageServiceFactory2.getService(fHelper.getMainPostOffice(), IReverseResourceMetricLookup.class);
		}
		catch (ConnectionException e)
		{
			fLog.debug(String.format("Cannot connect to Reverse Resource Metric Lookup Service (%s)", e.getMessage()));
		}
		catch (ServiceException e)
		{
			fLog.debug(String.format("Reverse Resource Metric Lookup Service not usable (%s)", e.getMessage()));			
		}			
	}

	/**
	 * Add a Resource Metric Manager Listener to receive notification of Resource Metric Changes
	 * 
	 * @param listener		object to receive notifications
	 */
	public void addListener(IResourceMetricListener listener)
	{
		fListeners.add(listener);
	}
	
	/**
	 * Remove a Resource Metric Manager Listener
	 * 
	 * @param listener		object to remove from notification list
	 */
	public void removeListener(IResourceMetricListener listener)
	{
		fListeners.remove(listener);
	}
	
	/**
	 * Start Metric Data Query for Resource Metrics
	 * 
	 * @param agentName		agent name
	 * @param queryRange	time range of query
	 */
	public void startResourceMetricQuery(AgentName agentName, HistoricalQueryRange queryRange)
	{
		if (fLog.isDebugEnabled()) fLog.debug(String.format("startResourceMetricQuery (%s)", agentName));
		
		// Remove any cached Resource Metrics -- new ones are to be started
		resourceMetrics.clear();
		// Both caches are emptied before the new query is built. Entries from the previous agent
		// therefore cannot answer lookups for the new one.
		fReverseResourceMetrics.clear();
		
		MetricDataQuery mdq = fQueryBuilder.createResourceMetricQuery(agentName, queryRange);
		fQueryExecutor.startQueryExecution(mdq, 
				new MetricDataNotification(fHelper, this, agentName.getAgentName()));
	}

	/**
	 * Stop Metric Data Query for Resource Metrics
	 */
	public void stopResourceMetricQuery()
	{
		fQueryExecutor.stopQueryExecution();
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapDataNotifier#updateMetricData(java.lang.String, java.util.HashMap)
	 */
	@Override
	public void updateMetricData(String fComponentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData)
	{
		boolean changed = false;
		for (HashSet<MetricData> mds : metricData.values())
		{
			for (MetricData md : mds)
			{
				String attributeName = md.getMetric().getName();
				// putIfAbsent ignores later data for a name already cached, so values are not
				// refreshed within one query.
				MetricData existing = resourceMetrics.putIfAbsent(attributeName, md);
				
				// Stays true once any new name is cached in this batch. It drives a single event
				// after the loop.
				changed |= (existing == null);
				
				if (changed)
					loadReverseResourceMetric(md.getAgentName(), md.getAgentMetric());
			}
		}
		
		if (changed) sendEvent();
	}
	
	/**
	 * Send event to the listeners
	 */
	private void sendEvent()
	{
		// Listeners are notified on the helper's async executor, not on the thread delivering
		// metric data.
		Runnable eventRunnable = new Runnable()
		{
			public void run()
			{
				if (fLog.isDebugEnabled()) fLog.debug("Notifiying listeners of Resource Metrics Change");
				// notify all listeners
				for (IResourceMetricListener listener : fListeners)
					listener.resourceMetricsChanged();			
			}
		};
		
		try
		{
			fHelper.executeAsync(eventRunnable);
		}
		catch(InterruptedException ie)
		{
			// An interrupted hand-off drops this event; listeners are only told again when a later
			// batch adds a new name.
			fLog.debug("Asynchronous Data Model Event Sender interrupted");			
		}		
	}

	/**
	 * Retrieve Resource Metrics currently in the Resource Metric Manager
	 * 
	 * @param metricName	name to retrieve
	 * @return {@link MetricData} representing result
	 */
	public MetricData getResourceMetric(final String metricName)	
	{
		// Returns null for names not received since the last start.
		return resourceMetrics.get(metricName);
	}

	@Override
	public void updateResourceAlertMetricData(String fComponentName,
			HashMap<MetricPrefix, HashSet<MetricData>> metricData)
	{
		// Not used		
	}

	/**
	 * The key is the metric's attribute name, passed through ReverseResourceMetricNotifier. A
	 * later answer for the same key replaces the earlier one.
	 */
	public void updateReverseResourceMetric(String key, AgentMetric path)
	{
		if (fLog.isDebugEnabled()) fLog.debug(String.format("updateReverseResourceMetric(%s, %s)", key, path));
		fReverseResourceMetrics.put(key, path);
	}
	
	public AgentMetric getReverseResourceMetric(String key)
	{
		// Null until the lookup service has answered for this key, or after a new query start
		// cleared the map.
		return fReverseResourceMetrics.get(key);
	}
	
	/**
	 * Ask the EM for the source path of a resource metric
	 * 
	 * @param agentName		agent the metric belongs to
	 * @param metricPath	resource metric to look up
	 */
	private void loadReverseResourceMetric(AgentName agentName, AgentMetric metricPath)
	{
		if (fLog.isDebugEnabled()) fLog.debug(String.format("loadReverseResourceMetric(%s, %s)", agentName, metricPath));
		// lookup service may be unavailable if it could not be obtained at construction
		if (fReverseResourceMetricService == null) return;
		try
		{
			// The answer arrives asynchronously through the callback, so getReverseResourceMetric
			// may still return null right after this call.
			fReverseResourceMetricService.findResourceMetricSourcePath(
					new ResourceMetricNotification(fHelper.getMainPostOffice(),
							new ReverseResourceMetricNotifier(this, metricPath.getAttributeName())),
					agentName, metricPath);
		}
		catch(ConnectionException ce)
		{
			fLog.debug("Error in connecting to EM Reverse ResourceMetric Lookup Service", ce);
		}
	}
}
