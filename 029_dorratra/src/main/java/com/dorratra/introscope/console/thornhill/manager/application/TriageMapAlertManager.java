/*
 * Tracks alert subscriptions for triage map entities and turns alert query results into integer
 * states for listeners. Callers subscribe with a metric prefix, given directly or derived from a
 * vertex or edge. Each distinct time range gets one subscription, kept in three linked maps, and
 * registers a configuration listener with the map entity alert manager. When that manager reports
 * an alert as created, the listener starts an async alert data query, and the query's notification
 * pushes the latest value to the subscription's listeners. start must succeed first, because alert
 * creation is ignored and prefixes lack an agent name until it does; teardown closes queries and
 * clears every map.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.appmap.common.alert.ITriageMapAlertDataService;
import com.dorratra.introscope.appmap.common.alert.TriageMapAlertDataQuery;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataIterator;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.NormalizedQueryTime;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.CloseableTracker;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

public class TriageMapAlertManager extends AThornhillConsoleManager 
{
	
	/**
	 * Collects every async result set opened in onAlertCreated so that clean can close them all at
	 * once.
	 */
	private CloseableTracker fQueryTracker;
	private boolean fStarted;
	/**
	 * Set only by a successful start and read by deRegex when building prefixes, so it is null
	 * before start.
	 */
	private AgentName fBusinessAgentName;
	
	/**
	 * Reverse of fActiveEntityRanges; subscribeAlert fills both maps together and
	 * removeSubscription empties both together.
	 */
	private Map<MapEntityAlertSubscription, MapEntityAlertTimeRange> fActiveSubscriptions;
	/**
	 * Holds one subscription per time range: a range equal to one already stored reuses that
	 * subscription instead of registering again.
	 */
	private Map<MapEntityAlertTimeRange, MapEntityAlertSubscription> fActiveEntityRanges;
	/**
	 * Maps each live query notification to its range; handleData drops data from any notification
	 * missing here, so removing an entry silences it.
	 */
	private Map<TriageMapAlertDataNotification, MapEntityAlertTimeRange> fActiveNotifications;
	private MapEntityAlertManager fMapAlertConfigurationManager;

	
	public TriageMapAlertManager(ThornhillConsole console)
	{
		super(console,"AppMap_Alert_Subsystem"); //$NON-NLS-1$
		// Source of alert create and delete callbacks, which are what start and stop the data
		// queries.
		fMapAlertConfigurationManager = console.getAllManagersHandle().getMapEntityAlertManager();
		initialize();
	
	}
	
	public void start()
	{
		// A repeat call after a successful start does nothing.
		if(fStarted)
			return;
		
		// Unavailable when the feature property is false, the server is a collector, or the check
		// fails; the manager then stays unstarted and alert creation is ignored.
		if(!TriageMapUtils.isTriageMapAvailable(getNexusManager().getMainPO(),getModuleFeedback()))
			return;
		
		
		try
		{
		
			// fStarted is set only after the owning agent is fetched, so if the lookup throws, the
			// error is reported and a later start can try again.
			IFrontendApplicationManager fFrontendManager = MessageServiceFactory2.getService(getNexusManager().getMainPO(), IFrontendApplicationManager.class);
			this.fBusinessAgentName = fFrontendManager.getOwningAgent();
			this.fStarted = true;
			
		
		}
		catch(Exception e)
		{
			getModuleFeedback().error(e);
		}
		
	
	}
	
	private void initialize()
	{
		// Called from the constructor, so the tracker and maps exist before any subscribe or
		// teardown call.
		this.fQueryTracker = new CloseableTracker(getModuleFeedback());
		this.fActiveEntityRanges = new HashMap<MapEntityAlertTimeRange,MapEntityAlertSubscription>();
		this.fActiveSubscriptions = new HashMap<MapEntityAlertSubscription,MapEntityAlertTimeRange>();
		this.fActiveNotifications = new HashMap<TriageMapAlertDataNotification,MapEntityAlertTimeRange>();
	}
	
	// =========================================
	// PUBLIC METHODS TO SUBSCRIBE TO THE ALERT
	
	public void subscribeTriageMapAlert(AgentMetricPrefix metricPrefix, MapEntityMetricGroupingDescriptor.MetricCategory metricCategory,String metricName , HistoricalQueryRange queryRange,ATriageMapAlertStateListener alertStateListener) throws BadlyFormedNameException
	{
		// Range keyed by prefix, metric category and metric name.
		MapEntityAlertTimeRange mapEntityRange = new MapEntityAlertTimeRange(metricPrefix, metricCategory, metricName, queryRange);
		subscribeAlert(mapEntityRange, alertStateListener);
		
	}
	
	public void subscribeTriageMapAlert(AgentMetricPrefix metricPrefix,HistoricalQueryRange queryRange,ATriageMapAlertStateListener alertStateListener ) throws BadlyFormedNameException
	{
		// Prefix-only range; the vertex and edge overloads end up here.
		MapEntityAlertTimeRange mapEntityRange = new MapEntityAlertTimeRange(metricPrefix, queryRange);
		subscribeAlert(mapEntityRange, alertStateListener);
	}
	

	private void subscribeAlert(MapEntityAlertTimeRange mapEntityRange,ATriageMapAlertStateListener alertStateListener)
	{

		// Looking up an existing subscription adds the listener and notifies everyone at once, so
		// the newcomer gets the current state without a second registration.
		MapEntityAlertSubscription mapAlertSubscription = this.fActiveEntityRanges.get(mapEntityRange);
		if(mapAlertSubscription != null)
		{
			getModuleFeedback().verbose("Already subscribed for: " + mapEntityRange);	//$NON-NLS-1$
			mapAlertSubscription.addAlertStateListener(alertStateListener);
			mapAlertSubscription.notifyAllListeners();
			return;
		}
		
		// The listener and subscription refer to each other; setSubscription must run before
		// registration because onAlertCreated asserts the subscription is set.
		TriageMapAlertConfigurationListener alertListener = new TriageMapAlertConfigurationListener();
		mapAlertSubscription = new MapEntityAlertSubscription(mapEntityRange, alertListener,this);
		alertListener.setSubscription(mapAlertSubscription);
		this.fActiveEntityRanges.put(mapEntityRange, mapAlertSubscription);
		this.fActiveSubscriptions.put(mapAlertSubscription, mapEntityRange);
		mapAlertSubscription.addAlertStateListener(alertStateListener);
		// Registered under the range's alert name; later create and delete callbacks for that name
		// drive the query.
		this.fMapAlertConfigurationManager.addAlertListener(mapEntityRange.getAlertName(), alertListener);
		
	}
	
	// =======================================================
	// PUBLIC METHODS TO SUBSCRIBE USING DIFFERENT PARAMETERS
	
	public void subscribeTriageMapAlert(ABlamePointVertex vertex,HistoricalQueryRange queryRange, ATriageMapAlertStateListener alertStateListener) throws BadlyFormedNameException
	{
		// A null prefix (unsupported vertex type or unparsable path) means nothing is subscribed
		// and no error is raised.
		AgentMetricPrefix metricPrefix = getAgentMetricPrefix(vertex);
		if(metricPrefix != null)
			subscribeTriageMapAlert(metricPrefix, queryRange, alertStateListener);
		
	}
	
	public void subscribeTriageMapAlert(BlamePointEdge edge,HistoricalQueryRange queryRange, ATriageMapAlertStateListener alertStateListener) throws BadlyFormedNameException
	{
		AgentMetricPrefix metricPrefix = getAgentMetricPrefix(edge);
		if(metricPrefix != null)
			subscribeTriageMapAlert(metricPrefix, queryRange, alertStateListener);
	}
	
	// =======================================================
	// CLEANUP ACTIVE SUBSCRIPTION
	public void removeSubscription(MapEntityAlertSubscription subscription)
	{
		if(subscription == null)
			return;
		
		// Looked up before removal so the configuration listener can be unregistered under the
		// same alert name; for an unknown subscription the range is null and the removals below
		// change nothing.
		MapEntityAlertTimeRange mapEntityTimeRange = this.fActiveSubscriptions.get(subscription);
		if (mapEntityTimeRange != null)
			this.fMapAlertConfigurationManager.removeAlertListener(mapEntityTimeRange.getAlertName(), subscription.getAlertListener());
		this.fActiveSubscriptions.remove(subscription);
		this.fActiveEntityRanges.remove(mapEntityTimeRange);
		// Once the notification is removed, its handleData returns early even if the query keeps
		// delivering.
		this.fActiveNotifications.remove(subscription.getTriageMapAlertDataNotification());
	}
	
	
	
	// =======================================================
	// UTILITY METHODS TO FIND THE METRIC PREFIX
	
	public AgentMetricPrefix getAgentMetricPrefix(ABlamePointVertex vertex)
	{
		AgentMetricPrefix agentMetricPrefix = null;
		// Application vertices use the aggregated health path and business transaction vertices
		// use the aggregated path; any other vertex type returns null.
		if(vertex instanceof ApplicationVertex)
		{
			ApplicationVertex application = (ApplicationVertex)vertex;
			IMetricPath aggregatedHealthMetricPath = application.getAggregatedHealthMetricPath();
			aggregatedHealthMetricPath.getMetricPath();
			try {
				String metricPath = aggregatedHealthMetricPath.getMetricPath();
				// On a parse failure the prefix stays null.
				agentMetricPrefix = deRegex(metricPath);
			} catch (BadlyFormedNameException e) {
						//Discard the exception as we might be having second chance
			}
		}
		
		if(vertex instanceof BusinessTransactionVertex)
		{
			 IMetricPath aggregatedHealthMetricPath = ((BusinessTransactionVertex)vertex).getAggregatedMetricPath();
			 aggregatedHealthMetricPath.getMetricPath();
			 try {
				String metricPath = aggregatedHealthMetricPath.getMetricPath();
				agentMetricPrefix = deRegex(metricPath);
			} catch (BadlyFormedNameException e) {
			//Discard the exception; the prefix stays as it was
			}
		}
		return agentMetricPrefix;
	}
	
	public AgentMetricPrefix getAgentMetricPrefix(BlamePointEdge edge)
	{
		AgentMetricPrefix agentMetricPrefix = null;
		IMetricPath aggregatedHealthMetricPath = edge.getAggregatedMetricPath();
		// An edge without an aggregated path yields null.
		if(aggregatedHealthMetricPath != null)
		{
			try {
				String metricPath = aggregatedHealthMetricPath.getMetricPath();
				agentMetricPrefix = deRegex(metricPath);
			
			} catch (BadlyFormedNameException e) {
				//Discard the exception; no prefix is returned
			}
			
		}
		return agentMetricPrefix;
	}
	
	 //Converts the Agent metric prefix obtained from MetricPath to an AgentMetricPrefix 
	 private AgentMetricPrefix deRegex(String metricPath) throws BadlyFormedNameException
	 {
	  
		// Strips the trailing regex and escapes, e.g. "Apps\|Shop(.*)" loses its last four
		// characters, then its backslash, giving "Apps|Shop".
		if (metricPath.endsWith("(.*)"))  //$NON-NLS-1$
		{
		   metricPath =  metricPath.substring(0, metricPath.length()-4); 
		}
		metricPath = metricPath.replaceAll("\\\\", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Pairs the business agent name from start with the parsed prefix; a
		// BadlyFormedNameException reaches the caller, and every caller here discards it.
		return MetricPrefix.getMetricPrefix(fBusinessAgentName , AgentMetricPrefix.getAgentMetricPrefix(metricPath)).getAgentMetricPrefix();
	 }
	
	// =======================================================
	// Notification

	class TriageMapAlertDataNotification extends AMetricDataNotification
	{
		/**
		 * Used only by the blob handler; once it is non-zero, later blobs are skipped.
		 */
		private int fViewerState = 0;
		/**
		 * acceptData reads its end time, so this callback has to arrive before any blob data.
		 */
		NormalizedQueryTime fQueryTime;
		
		public TriageMapAlertDataNotification()
		{
			super();
		}

		@Override
		public void handleData(ITimeslicedResultSet[] incomingDataList)
		{
			// Identifies which range this notification serves; it is absent after removal, alert
			// deletion or reset.
			MapEntityAlertTimeRange entityTimeRange = fActiveNotifications.get(this);
			if(entityTimeRange == null)
				return;
			
			int viewerState = 0;
			Map<MapEntityAlertTimeRange, Integer> alertState = new HashMap<MapEntityAlertTimeRange, Integer>();
			
			// Only the last result set and its first metric count; e.g. a value of 2.0 gives state
			// 2, while no sets, no metrics or a null value leave state 0.
			if(incomingDataList.length > 0 )
			{
				ITimeslicedResultSet incomingData = incomingDataList[incomingDataList.length -1];
				Metric[] mostRecentMetrics = incomingData.getMetricNames();

				
				if(mostRecentMetrics.length > 0)
				{
					IMetricDataValue value = incomingData.getValue(mostRecentMetrics[0]);
					if(value!=null )
					{
						double valueAsDouble = value.getValueAsDouble(0.0);
						// The cast truncates, so 1.9 becomes 1.
						viewerState = (int)valueAsDouble;
						
					}
				}
			}
			
			// The subscription is gone if removeSubscription or resetSubscriptions ran in the
			// meantime.
			MapEntityAlertSubscription alertSubscription = fActiveEntityRanges.get(entityTimeRange);
			if(alertSubscription == null)
				return;
			
			// Listeners receive a single-entry map from this range to its state.
			alertState.put(entityTimeRange, viewerState);
			alertSubscription.notifyAllListeners(alertState);
			
		}
		
		@Override
		public void reportException(Exception e)
		{
			// Query exceptions are only logged and change no state.
			getModuleFeedback().verbose(e);
		}

	
		public void handleData(Metric metric, IDataBlob incomingBlob) throws ConnectionException 
		{	
			
			if (incomingBlob == null)
				return;
			
			if (!incomingBlob.hasData())
				return;
			
			if (fViewerState != 0 )  // a non-zero state was already found; no need to look at this blob
				return;
			
			incomingBlob.iterateMetricData(new IMetricDataIterator(){
						
				public void acceptData(int typeCookie, long periodInMillis, long endTimestamp, long count, long min, long val, long max) 
				{
					
					// Only points ending at or before the query end time count; within a blob, the
					// last qualifying point wins.
					if(fQueryTime.getEndTime() >= endTimestamp)
							fViewerState = (int)val;
										
				}
				
				public void	endData(){}
			});
			
		}
	
		public void handleData(NormalizedQueryTime queryTime) throws ConnectionException
		{
			fQueryTime = queryTime;
		}
		
	}


	public boolean hasStarted() 
	{
		return fStarted;
	}
	
	public void teardown()
	{
		clean();
		super.teardown();
	}
	
	private void clean()
	{
		// Closes every result set added in onAlertCreated.
		if(this.fQueryTracker != null)
			this.fQueryTracker.teardown();
		resetSubscriptions();
		// Clearing the flag makes later alert creations do nothing until start runs again.
		this.fStarted = false;
	}
	
	public void resetSubscriptions()
	{
		// Each configuration listener is unregistered under its subscription's alert name before
		// the subscription map is cleared.
		if(this.fActiveEntityRanges != null)
			this.fActiveEntityRanges.clear();
		if(this.fActiveSubscriptions != null)
		{
			for (MapEntityAlertSubscription alertSubscription: this.fActiveSubscriptions.keySet())
			{
				this.fMapAlertConfigurationManager.removeAlertListener(alertSubscription.getAlertName(), alertSubscription.getAlertListener());
			}
			
			this.fActiveSubscriptions.clear();
		}
		if(this.fActiveNotifications != null)
			this.fActiveNotifications.clear();
	}

	private class  TriageMapAlertConfigurationListener implements ITriageMapAlertListener
	{
			/**
			 * Set once by subscribeAlert right after construction.
			 */
			MapEntityAlertSubscription fSubscription = null;
			
			public void setSubscription(MapEntityAlertSubscription mapAlertSubscription)
			{
				this.fSubscription = mapAlertSubscription;
			}
		
			public void onAlertCreated(ATriageMapAlertDescriptor alertDesc)
			{
				
				Assertion.wilyAssert(this.fSubscription != null);
				if(!fStarted)
					return;
				ThornhillMapEntityAlert alert ;
				try
				{
					// If the alert cannot be found, the error is reported and no query starts.
					alert = fMapAlertConfigurationManager.findEntityAlertByName(alertDesc.getName());
				}
				catch (ConstructNotFoundException e)
				{
					getModuleFeedback().error(e);
					return;
				}
				TriageMapAlertDataQuery alertDataQuery = new TriageMapAlertDataQuery(alert.getMapEntityAlertID(), this.fSubscription.getQueryRange());
				// Historical ranges aggregate all results over time; live ranges do not.
				if(!this.fSubscription.getQueryRange().isLive())
				{ 
					alertDataQuery.setTimeAggregateAllResults(true);
				}
				// A new notification is created on each creation callback and replaces the one
				// stored on the subscription.
				TriageMapAlertDataNotification notification = new TriageMapAlertDataNotification();
				this.fSubscription.setTriageMapAlertDataNotification(notification);

				
				AsyncMetricDataResultSet alertResultSet = new AsyncMetricDataResultSet(getNexusManager().getMainPO(), notification);
				this.fSubscription.setAlertResultSet(alertResultSet);
				// Failures are only logged at debug level; the result set is still tracked and the
				// notification still registered.
				try
				{
					ITriageMapAlertDataService alertDataService = MessageServiceFactory2.getService(getNexusManager().getMainPO(), ITriageMapAlertDataService.class);
					alertDataService.executeAsyncQuery(getNexusManager().getSessionToken() , alertDataQuery , alertResultSet);
				}
				catch (Exception e)
				{ 
					getModuleFeedback().debug ("Could not execute alert query for: " + alert.getDisplayName());	//$NON-NLS-1$
					getModuleFeedback().debug(e);
				}
				// Tracked even if the query failed, so teardown still closes it.
				fQueryTracker.addCloseable(alertResultSet);
				
				// handleData ignores this notification's data until this entry exists.
				fActiveNotifications.put(notification, this.fSubscription.getAlertTimeRange());
				this.fSubscription.notifyAllListeners();
				
			}
			

			public void onAlertDeleted(ATriageMapAlertDescriptor alertDesc)
			{
				// Removing the notification first stops any further data from reaching the
				// listeners.
				fActiveNotifications.remove(this.fSubscription.getTriageMapAlertDataNotification());
				this.fSubscription.reset();
			}
			

			/**
			 * Modifications are not acted on; the running query keeps its original parameters.
			 */
			public void onAlertModified(ATriageMapAlertDescriptor oldAlertDesc, ATriageMapAlertDescriptor newAlertDesc)
			{
				
				
			}
	
	}

}
