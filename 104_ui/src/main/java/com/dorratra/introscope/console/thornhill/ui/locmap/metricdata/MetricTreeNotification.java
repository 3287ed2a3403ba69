package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModel;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.CancelableExecutor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Callback mechanism for processing of metric tree results
 * that have come from a Metric Path query
 */
public class MetricTreeNotification implements IMetricTreeNotification
{
	/* Constants describing TypeViewer Agent Metric structure */
	private static final int kFrontendSegment=2;
	/**
	 * Zero-based segment indexes into a resource path. A frontend resource has exactly 3 segments
	 * (frontend name at index 2). A backend resource has exactly 7 segments (URL group at 4,
	 * backend name at 6). Any other segment count is ignored.
	 */
	private static final int kURLGroupSegment=4;
	private static final int kBackendSegment = 6;
	/**
	 * Matched with endsWith, so any URL group segment that is a suffix of this localized text is
	 * accepted, not only an exact match.
	 */
	private static final String kDefaultURLGroup = Messages.getString("LocMapTypeViewer.MetricTreeNotification.DefaultURLGroup");

	private final TypeViewerHelper fHelper;
	private final LocMapDataModel fDataModel;    
	private final IModuleFeedbackChannel fLog;
	/**
	 * Model updates from tree callbacks run through this executor, not on the notifying thread.
	 */
	private CancelableExecutor fExecutor;

	public MetricTreeNotification(TypeViewerHelper helper, LocMapDataModel dataModel)
	{
		fHelper = helper;
		fLog = fHelper.getFeedback();
		fDataModel = dataModel;
		fExecutor = new CancelableExecutor(helper.getUserInterfaceServices().getThornhillUserInterface().getConsole().getExecutor());		
	}
    
    
    /**
     * logItems
     * 
     * Debugging Helper
     * 
     * @param title              a title to include with logging information
     * @param items              a list of agent metric tree items to log
     */
    private void logItems(String title, IAgentMetricTreeItem[] items)
    {
    	fLog.debug(String.format("%s [%d]", title, items.length));
    	for (@SuppressWarnings("hiding") IAgentMetricTreeItem item : items)
    	{
    		logItem(item);
    	}
    }
    
    /**
     * Log Item to Debug Logging Stream
     * 
     * @param item               Item to log
     */
    private void logItem(IAgentMetricTreeItem item)
    {
    	fLog.debug(String.format("ItemClass=%s Value=(%s, args)", item.getClass().getSimpleName(), item));
    }
	
	/**
	 * @see IMetricTreeNotification#itemsAdded(IAgentMetricTreeItem[])
	 * 
	 * Results have been received for metric path query -- update the LocMap Data Model
	 */
	@SuppressWarnings("hiding")
	public void itemsAdded(final IAgentMetricTreeItem[] items) throws ConnectionException
	{ 
		// Guarded so the item list is only walked and formatted when debug logging is on.
		if (fLog.isDebugEnabled()) logItems("itemsAdded", items);
		
		// The whole batch is added first and model events are sent once afterwards, so listeners
		// see one update per notification.
		fExecutor.execute(new Runnable()
		{
			public void run()
			{
				processMetricItems(items);
				fDataModel.sendLocMapDataModelEvents();
			}
		});
	}
	
	/**
	 * Add frontend and backend resources of the given items to the LocMap Data Model
	 * 
	 * @param items		metric tree items to process
	 */
	private void processMetricItems(@SuppressWarnings("hiding") IAgentMetricTreeItem[] items)
	{
		for (@SuppressWarnings("hiding") IAgentMetricTreeItem item : items)
		{
			// Metric leaves carry no frontend or backend name; only resource nodes are turned into
			// model entries.
			if (!item.isMetric())
			{
				AgentName agentName = item.getAgent();
				AgentMetricPrefix agentMetricPrefix = item.getResource();
				
				String host = agentName.getHost();
								
				int segCount = agentMetricPrefix.getSegmentCount();
				
				// Frontend Metric
				if (segCount == kFrontendSegment + 1)
				{
					String frontend = agentMetricPrefix.getSegment(kFrontendSegment);
					String frontendMetricPath = MetricPrefix.getMetricPrefix(agentName, agentMetricPrefix).getFullPathURL();
					boolean aged = isItemAged(item);
					
					fDataModel.add(host, agentName, frontend, frontendMetricPath, aged);
				}
				// Backend Metric
				else if (segCount == kBackendSegment + 1)
				{
					// Only interested in Default Metric Group for Backend Metrics
					String urlGroup = agentMetricPrefix.getSegment(kURLGroupSegment);
					if (kDefaultURLGroup.endsWith(urlGroup))
					{
						String frontend = agentMetricPrefix.getSegment(kFrontendSegment);
						// The frontend path is rebuilt from segments 0 to 2 of the backend prefix.
						// This makes it name the same frontend node that a 3-segment item of that
						// agent would produce.
						String frontendMetricPath = MetricPrefix.getMetricPrefix(agentName, agentMetricPrefix.getPrefixPathIncludingSegmentN(kFrontendSegment)).getFullPathURL();
						String backend = agentMetricPrefix.getSegment(kBackendSegment);
						String backendMetricPath = MetricPrefix.getMetricPrefix(agentName, agentMetricPrefix).getFullPathURL();
						boolean aged = isItemAged(item);

						// EJB and Web Service backends get their own type
						if (backend.startsWith("EJB"))
							fDataModel.add(host, agentName, frontend, frontendMetricPath, backend, "EJB", backendMetricPath, aged);
						else if (backend.startsWith("WebService at"))
							fDataModel.add(host, agentName, frontend, frontendMetricPath, backend, "WebServices", backendMetricPath, aged);
						else
						{
							fDataModel.add(host, agentName, frontend, frontendMetricPath, backend, backendMetricPath, aged);
						}
					}
					else
					{
						if (fLog.isDebugEnabled()) fLog.debug(String.format("Ignoring non-Default URL Group Metric (%s)", agentMetricPrefix));
					}
				}
			}
		}		
	}

	/**
	 * An item counts as aged when its intrinsics report it shut off or without data. Items of any
	 * other type are never aged.
	 */
	private boolean isItemAged(IAgentMetricTreeItem i)
	{
		if (i instanceof ESEResourceIntrinsics)
		{
			ESEResourceIntrinsics resource = (ESEResourceIntrinsics)i;
			return resource.isShutoff() || !resource.isDataAvailable();
		}
		return false;
	}

	/**
	 * @see IMetricTreeNotification#itemsRemoved(IAgentMetricTreeItem[])
	 */
	@SuppressWarnings("hiding")
	public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException
	{
		// Removals are only logged; entries already added to the data model stay there.
		if (fLog.isDebugEnabled()) logItems("itemsRemoved", items);		
	}

	/**
	 * @see IMetricTreeNotification#itemsChanged(IAgentMetricTreeItem[])
	 * 
	 * Results have been received for metric path query -- update the LocMap Data Model
	 */
	@SuppressWarnings("hiding")
	public void itemsChanged(final IAgentMetricTreeItem[] items) throws ConnectionException
	{
		if (fLog.isDebugEnabled()) logItems("itemsChanged", items);
		
		fExecutor.execute(new Runnable()
		{
			public void run()
			{
				// Changed items take the same add path as new ones, so the data model receives
				// repeated adds for known resources.
				processMetricItems(items);
				fDataModel.sendLocMapDataModelEvents();
			}
		});
	}

	/**
	 * @see IMetricTreeNotification#initialMatchesFinished()
	 */
	public void initialMatchesFinished() throws ConnectionException
	{
		if (fLog.isDebugEnabled()) fLog.debug(Messages.getString("MetricTreeNotification.DebugInitialMatchesFinished"));		
	}

	/**
	 * @see IMetricTreeNotification#noticeException(Exception)
	 */
	public void noticeException(Exception e) throws ConnectionException
	{
		if (fLog.isDebugEnabled()) fLog.debug(Messages.getString("MetricTreeNotification.DebugNoticeException", e.getMessage()));
	}
}
