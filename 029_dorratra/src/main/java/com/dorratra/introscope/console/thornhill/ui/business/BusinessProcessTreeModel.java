/*
 * Builds a Swing tree model for one business process of one agent, filled lazily from asynchronous
 * metric-tree queries. Queries run on a background executor through executeStructureQuery or
 * executeCEStructureQuery, and their results arrive in BusinessProcessTreeCallback. There
 * TreeItemOrganizer splits each batch into folders, ordinary metrics and customer-experience
 * metrics, wrapper objects are cached in fMetricPrefixToPathMap and fMetricToThornhillMetricMap,
 * and node inserts and removals are posted to the Swing event thread. Path nodes are made on
 * demand by getOrCreateBusinessMetricPathNodeSync, which also subscribes alert listeners that
 * refresh the tree when alert state changes. Metrics whose parent path is not cached yet wait in
 * fParentlessMetrics and are retried after each later batch, and tearDown releases the listeners,
 * caches and tracked notifications.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.IThornhillAgentEventListener;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransactionComponent;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.agent.AgentManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricTreeItemSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metrictree.BooleanOrMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.swing.SynchronizedTreeModel;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The placeholder root given to the superclass is replaced in the constructor by a
 * BusinessProcessNode, so the visible root is always the process passed in.
 */
public class BusinessProcessTreeModel extends SynchronizedTreeModel implements KThornhillUserInterfaceConstants
{
	private static final long	serialVersionUID	= -8279058464519937508L;
	
	/**
	 * Whitelist of metric display names taken from the customer-experience agent;
	 * TreeItemOrganizer drops any metric from that agent whose name is not one of these three
	 * strings.
	 */
	public enum AllowedCEMetrics 
	{
		kCEAvgRspTime("Average Response Time (ms)"),
		kCETotalDefectsPerInterval("Total Defects Per Interval"),
		kCETotalTransactionsPerInterval("Total Transactions Per Interval");

		private String fName;

		private AllowedCEMetrics(String name)
		{
			fName = name;
		}

		public String getName()
		{
			return fName;
		}
		
		/**
		 * Linear scan comparing display names exactly, so case and spacing must match; for example
		 * "Average Response Time (ms)" passes, while "average response time (ms)" returns false.
		 */
		public static boolean isMetricAllowed(String name)
		{
			for (AllowedCEMetrics allowedMetric : AllowedCEMetrics.values()) {
				if (allowedMetric.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}
	
	 /**
	  * Orders metrics by the segment count of their prefix, shallowest first, so that metrics
	  * nearer the top of the tree are handled before deeper ones; for example a metric under "A|B"
	  * (2) sorts before one under "A|B|C" (3), since 2 - 3 = -1.
	  */
	 private static class MetricComparator implements Comparator<MetricIntrinsics>
	    {
	        public int compare(MetricIntrinsics metric1, MetricIntrinsics metric2)
	        {
	            return metric1.getMetric().getAgentMetric().getAgentMetricPrefix().getSegmentCount() -
	            metric2.getMetric().getAgentMetric().getAgentMetricPrefix().getSegmentCount();
	        }
	    }

	 /**
	  * Orders folders shallowest first, so that in a batch a parent folder's path wrapper is
	  * created and cached in fMetricPrefixToPathMap before getOrCreateThornhillBusinessMetricPath
	  * looks it up for a child folder.
	  */
	 private static class PathComparator implements Comparator<ESEResourceIntrinsics>
	    {
	        public int compare(ESEResourceIntrinsics resource1, ESEResourceIntrinsics resource2)
	        {
	            return resource1.getMetricPrefix().getAgentMetricPrefix().getSegmentCount() -
	            resource2.getMetricPrefix().getAgentMetricPrefix().getSegmentCount();
	        }
	    }

	
	/** Maps each Metric to its corresponding ThornhillMetric */
	private final Map<Metric, ThornhillMetric>								fMetricToThornhillMetricMap	= new HashMap<Metric, ThornhillMetric>();
	/**
	 * Maps metrics (keyed by AgentMetric) and paths (keyed by AgentMetricPrefix) to their tree
	 * nodes in one table; it is also the lock used around every node lookup and check-then-insert
	 * in this model.
	 */
	private final Map<IIsengardReadResolve, DefaultMutableTreeNode>			fMetricPathToNodeMap;
	/**
	 * Second lookup table, keyed by metric URL, that fetchMetric consults when the AgentMetric key
	 * is not found in fMetricPathToNodeMap.
	 */
	private final Map<String, DefaultMutableTreeNode>			fCEMetricPathToNodeMap;
	/**
	 * Cache of path wrappers by prefix; the constructor of BusinessProcessNode seeds it with the
	 * business process itself, and the alert callbacks and getCEParentMetricPath search its keys
	 * by segment.
	 */
	private final HashMap<AgentMetricPrefix, ThornhillBusinessMetricPath> fMetricPrefixToPathMap = new HashMap<AgentMetricPrefix, ThornhillBusinessMetricPath>();
	/**
	 * Metrics whose parent path was not cached when addMetrics ran; itemsAdded and addItems drain
	 * it after each batch and pass its contents to addMetrics again, and any that still lack a
	 * parent go back in.
	 */
	private final List<MetricIntrinsics> fParentlessMetrics	= new ArrayList<MetricIntrinsics>();
	/**
	 * Orders siblings when sortedInsertNodeIntoSync places a new node, using the UI collator and
	 * string localizer.
	 */
	private final ThornhillObjectComparator fComparator;
	private final IThornhillAgentEventListener								fAgentEventHandler;
	private final ThornhillAgent											fAgent;
	private final AgentManagerUserInterface									fAgentUI;
	private final TypeViewerHelper											fTypeViewerHelper;
	/**
	 * Holds each MetricPathNotification registered by a query, so that tearDown can close them
	 * all.
	 */
	private final CloseableTracker											fCloseableTracker;
	/**
	 * Remote tree service looked up in the constructor; it stays null when that lookup fails,
	 * since the failure is only logged.
	 */
	private IMetricTreeManager												fMetricTreeManager;
	private SessionToken													fSessionToken;
	private PostOffice														fMainPO;
	/**
	 * Callback shared by the queries from expand, fetchMetric and fetchMetricPath; startListening
	 * uses its own subclass instance so that it can hear when the initial matches end.
	 */
	private IMetricTreeNotification											fMetricPathsNotification;
	/**
	 * Set once by startListening, including when the initial query fails or times out.
	 */
	private volatile boolean												fIsListening					= false;
	private DefaultMutableTreeNode fBusinessProcessNode;
	private ThornhillBusinessProcess fBusinessProcess;
	private AppInvestigatorTree fTree;
	/**
	 * Manages the Triage Map alert subscriptions 
	 */
	private TriageMapAlertManager fTriageMapAlertManager;
	/**
	 * One alert listener per subscribed prefix; subscribeAlertFor reuses an existing entry, and
	 * tearDown tears each one down and empties the map.
	 */
	private HashMap<AgentMetricPrefix, ATriageMapAlertStateListener> fActiveAlertListeners;
	
	public BusinessProcessTreeModel(AgentManagerUserInterface agentUI, ThornhillAgent agent, ThornhillBusinessProcess businessProcess, AppInvestigatorTree tree)
	{
		super(new DefaultMutableTreeNode("BusinessProcessItemBrowser"), true);
		fTypeViewerHelper = new TypeViewerHelper(agentUI.getThornhillUserInterface(), "BusinessProcessInvestigatorTree");
		fAgent = agent;
		fAgentUI = agentUI;
		fBusinessProcess = businessProcess;
		fTree = tree;
		// Per-instance value that getOrCreateBusinessMetricPathNodeSync and
		// getOrCreateCustomerExperienceMetricPathNode compare with segment 0 of a prefix.
		kBusinessProcessesNodeName = "By Business Service";
		// For a process named "Book Trade" this is "By Business Service|Book Trade", which
		// startListening parses into the prefix of its first query.
		fBusinessProcessPrefixString = kBusinessProcessesNodeName + "|" + fBusinessProcess.getName();
		fActiveAlertListeners = new HashMap<AgentMetricPrefix, ATriageMapAlertStateListener>();
		// Must be assigned before BusinessProcessNode is built below, because that node's
		// constructor calls subscribeAlertFor, which uses this manager and fActiveAlertListeners.
		fTriageMapAlertManager = agentUI.getThornhillUserInterface().getAllManagersHandle().getAppMapAlertManager();
		
//		Create the parent node for the Business Process
		fBusinessProcessNode = new BusinessProcessNode(fBusinessProcess);
	
		// The node map is created only after this call, so nothing reached from the node's
		// constructor may touch fMetricPathToNodeMap.
		setRoot(fBusinessProcessNode);
		fMetricPathToNodeMap = new Hashtable<IIsengardReadResolve, DefaultMutableTreeNode>();
		fCEMetricPathToNodeMap = new Hashtable<String, DefaultMutableTreeNode>();
		fComparator = new ThornhillObjectComparator(agentUI.getCollator(), agentUI.getThornhillUserInterface().getBusinessUI().getStringLocalizer());
		fAgentEventHandler = new AgentEventHandler();
		// The handler refreshes the root node when the agent's descriptor changes; tearDown
		// removes it again.
		fAgent.addBroadcastListenerWithRewind(fAgentEventHandler);
		fSessionToken = agentUI.getConsole().getAllManagersHandle().getNexusManager().getSessionToken();
		fMetricPathsNotification = new BusinessProcessTreeCallback();
		fMainPO = agentUI.getThornhillUserInterface().getAllManagersHandle().getNexusManager().getMainPO();
		fCloseableTracker = new CloseableTracker(fAgentUI.getModuleFeedback());
		
		// A failed lookup is logged at verbose level only, and the model is still built.
		try
		{
			fMetricTreeManager = MessageServiceFactory.getService(fMainPO, IMetricTreeManager.class);
		}
		catch (ConnectionException e)
		{
			getModuleFeedback().verbose(e);
		}
		catch (ServiceException e)
		{
			getModuleFeedback().verbose(e);
		}
	}
	
	public TreeNode getBusinessProcessRootNode()
	{
		return fBusinessProcessNode;
	}
	
	public ThornhillBusinessProcess getBusinessProcess()
	{
		return fBusinessProcess;
	}
	
	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fAgentUI.getModuleFeedback();
	}
	
	public void setMetricDisplayFilter(AgentMetricSpecifier filter)
	{
		SwingAssertion.assertSwingSafe();
		fMetricDisplayFilter = filter;
	}
	
	/**
	 * Wraps the specifier through AppMetricTreeItemSpecifierFactory and hands the remote call to
	 * the helper's executor, so callers such as expand on the event thread do not wait for the
	 * server.
	 */
	private void executeStructureQuery(final IMetricTreeItemSpecifier specifier, final IMetricTreeNotification pathsNotification)
	{
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// The notification is registered with the helper before the query starts and
					// is added to the tracker after the call returns, so tearDown can close it.
					MetricPathNotification notification = createAndTrackMetricPathNotification(pathsNotification);
					fMetricTreeManager.executeAsyncTreeQuery(fSessionToken, AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier), -1L, Long.MAX_VALUE,
																notification);
					fCloseableTracker.addCloseable(notification);
				}
				catch (ConnectionException e)
				{
					getModuleFeedback().verbose(e);
				}
				catch (EndpointNotFoundException e)
				{
					getModuleFeedback().verbose(e);
				}
				catch (IllegalSessionException e)
				{
					// A rejected session is raised as an error; connection, endpoint and query
					// failures are only logged.
					throw new UnexpectedExceptionError(e);
				}
				catch (MetricQueryException e)
				{
					getModuleFeedback().verbose(e);
				}
			}
		};
		executeRunnableAsync(queryRunnable);
	}

	/**
	 * Same flow as executeStructureQuery except that the specifier goes to the server unwrapped;
	 * it carries the regex MetricSpecifier used for customer-experience metrics.
	 */
	private void executeCEStructureQuery(final IMetricTreeItemSpecifier specifier, final IMetricTreeNotification pathsNotification)
	{
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					MetricPathNotification notification = createAndTrackMetricPathNotification(pathsNotification);
					fMetricTreeManager.executeAsyncTreeQuery(fSessionToken, specifier, -1L, Long.MAX_VALUE,
																notification);
					fCloseableTracker.addCloseable(notification);
				}
				catch (ConnectionException e)
				{
					getModuleFeedback().verbose(e);
				}
				catch (EndpointNotFoundException e)
				{
					getModuleFeedback().verbose(e);
				}
				catch (IllegalSessionException e)
				{
					throw new UnexpectedExceptionError(e);
				}
				catch (MetricQueryException e)
				{
					getModuleFeedback().verbose(e);
				}
			}
		};
		executeRunnableAsync(queryRunnable);
	}

	/**
	 * Submits to the helper's executor; an interruption during the hand-off is ignored without
	 * logging.
	 */
	private void executeRunnableAsync(Runnable runnable)
	{
		try
		{
			fTypeViewerHelper.executeAsync(runnable);
		}
		catch (InterruptedException e)
		{
		}
	}
	
	/**
	 * Runs the first query for the business process prefix and waits briefly for its initial
	 * matches; later calls return at once because of the flag check.
	 */
	public void startListening()
	{
		if (fIsListening)
		{
			return;
		}
		// Lets this thread block until the callback below signals that the initial matches are
		// done.
		final Latch latch = new Latch();
		try
		{
			AgentMetricPrefix agentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix(fBusinessProcessPrefixString);
			MatchExactMetricPrefixSpecifier specifier = new MatchExactMetricPrefixSpecifier(MetricPrefix.getMetricPrefix(fAgent.getAgentName(), agentMetricPrefix));
			// Overrides the no-op initialMatchesFinished so the end of the first batch runs the
			// noticeRewindComplete hook and releases the latch.
			IMetricTreeNotification initialPathsNotification = new BusinessProcessTreeCallback()
			{
				public void initialMatchesFinished() throws ConnectionException
				{
					noticeRewindComplete();
					latch.release();
				}
			};
			executeStructureQuery(specifier, initialPathsNotification);
			// Waits up to 5000 ms and ignores the result, so on a slow server the method returns
			// after 5 s while results may still be arriving.
			latch.attempt(5000L);
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().verbose(e);
		}
		catch (InterruptedException e)
		{
			getModuleFeedback().verbose(e);
		}
		// Set even after a parse error or timeout, so the initial query is never retried by a
		// later call.
		fIsListening = true;
	}
	
	/**
	 * Removes the agent listener first so no more agent events arrive, then empties the caches,
	 * closes tracked query notifications and tears down every alert listener.
	 */
	public void tearDown()
	{	
		fAgent.removeBroadcastListener(fAgentEventHandler);
		fTypeViewerHelper.teardown();
		fMetricPrefixToPathMap.clear();
		fMetricPathToNodeMap.clear();
		fCEMetricPathToNodeMap.clear();
		fMetricToThornhillMetricMap.clear();
		fParentlessMetrics.clear();
		
		fCloseableTracker.teardown();
		//tear down all active alert state listeners
		for(ATriageMapAlertStateListener listener: this.fActiveAlertListeners.values())
		{
			listener.tearDown();
		}
		fActiveAlertListeners.clear();
	}
	
	/**
	 * Receives query results. itemsAdded moves all its work onto the Swing event thread, while
	 * itemsRemoved and itemsChanged update the caches on the calling thread and post only the node
	 * changes.
	 */
	private class BusinessProcessTreeCallback implements IMetricTreeNotification
	{
		public void itemsAdded(final IAgentMetricTreeItem[] paths) throws ConnectionException
		{
			// The whole batch is handled in one event-thread run so that folders are cached before
			// metrics and the orphan retry sees this batch's folders.
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run()
				{
					try {
				
				final TreeItemOrganizer organizer = new TreeItemOrganizer(paths);

				List<ThornhillBusinessMetricPath> newPaths = new ArrayList<ThornhillBusinessMetricPath>();				
				// Folders are sorted shallowest first, so a parent's wrapper is cached before its
				// child asks for it.
				for (int i = 0; i < organizer.fFolders.length; i++)
				{
					ThornhillBusinessMetricPath path = getOrCreateThornhillBusinessMetricPath(organizer.fFolders[i]);
					newPaths.add(path);
				}
				// The test uses the whole batch size, so a batch holding only metrics posts an
				// empty array, which adds no nodes.
				if (paths.length > 0)
				{
					// This is posted before addMetrics posts its node inserts, and invokeLater
					// runs tasks in order, so path nodes exist before metric nodes look for their
					// parents.
					notifyResourcesAvailableAsync(newPaths.toArray(new ThornhillBusinessMetricPath[newPaths.size()]));
				}

				if (organizer.fMetrics.length > 0)
				{
					addMetrics(organizer.fMetrics);
				}
				
				if(organizer.fCEMetrics.length > 0) {
					// Customer-experience metrics hang under a path found through their
					// transaction rather than under their own prefix.
					addCEMetrics(organizer.fCEMetrics);
				}

				// Drains the parked list under its lock; metrics parked by this batch are retried
				// at once too, and those whose parent is still missing are parked again by
				// addMetrics.
				MetricIntrinsics[] orphanedMetrics;
				synchronized (fParentlessMetrics)
				{
					orphanedMetrics = fParentlessMetrics.toArray(new MetricIntrinsics[fParentlessMetrics.size()]);
					fParentlessMetrics.clear();
				}
				if (orphanedMetrics.length > 0)
				{
					// For example, a metric under "A|B" that arrived before folder "A|B" was
					// parked; once this batch cached "A|B", the retry finds its parent and the
					// metric is added.
					Arrays.sort(orphanedMetrics, new MetricComparator());
					addMetrics(orphanedMetrics);
				}
				}
				catch(ConnectionException exception)
				{
					getModuleFeedback().verbose(exception);
				}
				}
			});
		}
		
		/**
		 * Order matters here: known metrics and paths are looked up before removeMetrics and
		 * removePaths delete them from the caches, otherwise the lookups would return null and
		 * their nodes would stay in the tree.
		 */
		public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			TreeItemOrganizer organizer = new TreeItemOrganizer(items);
			// Besides finding the cached wrappers, identifyKnownMetrics passes the new intrinsics
			// to each one before its node is removed.
			List<ThornhillMetric> metricsList = identifyKnownMetrics(organizer.fMetrics);
			if (!metricsList.isEmpty())
			{
				notifyMetricsUnavailableAsync(metricsList.toArray(new ThornhillMetric[metricsList.size()]));
			}
			removeMetrics(organizer.fMetrics);
			removeMetrics(organizer.fCEMetrics);
			
			List<ThornhillMetricPath> pathsList = new ArrayList<ThornhillMetricPath>();
			for (int i = 0; i < organizer.fFolders.length; i++)
			{
				// Only paths already cached produce a wrapper, so folders never shown are skipped.
				ThornhillMetricPath path = getThornhillBusinessMetricPath(organizer.fFolders[i].getMetricPrefix().getAgentMetricPrefix());
				if (path != null)
				{
					pathsList.add(path);
				}
			}
			if (!pathsList.isEmpty())
			{
				notifyResourcesUnavailableAsync(pathsList.toArray(new ThornhillMetricPath[pathsList.size()]));
			}
			removePaths(organizer.fFolders);
		}
		
		/**
		 * Updates each cached wrapper's intrinsics and posts node-changed events; the arrays are
		 * posted even when empty.
		 */
		public void itemsChanged(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			TreeItemOrganizer organizer = new TreeItemOrganizer(items);
			List<ThornhillBusinessMetricPath> pathsList = new ArrayList<ThornhillBusinessMetricPath>();
			for (int i = 0; i < organizer.fFolders.length; i++)
			{
				ThornhillBusinessMetricPath path = getThornhillBusinessMetricPath(organizer.fFolders[i].getMetricPrefix().getAgentMetricPrefix());
				if (path != null)
				{
					path.noticeIntrinsicsChanged(organizer.fFolders[i]);
					pathsList.add(path);
				}
			}
			notifyResourcesChangedAsync(pathsList.toArray(new ThornhillBusinessMetricPath[pathsList.size()]));
			
			List<ThornhillMetric> metricsList = identifyKnownMetrics(organizer.fMetrics);
			notifyMetricsChangedAsync(metricsList.toArray(new ThornhillMetric[metricsList.size()]));
			// Customer-experience metrics are found through the same map, since addCEMetrics keys
			// them by the raw metric.
			List<ThornhillMetric> ceMetricsList = identifyKnownMetrics(organizer.fCEMetrics);
			notifyMetricsChangedAsync(ceMetricsList.toArray(new ThornhillMetric[ceMetricsList.size()]));
		}
		
		/**
		 * Returns the cached wrappers for the given metrics, skipping unknown ones, after passing
		 * each the new intrinsics; for a customer-experience wrapper the intrinsics are rebuilt
		 * with the wrapper's own agent metric, keeping agent, reporting state and shutoff, so its
		 * prefixed name survives the update.
		 */
		private List<ThornhillMetric> identifyKnownMetrics(MetricIntrinsics[] metrics)
		{
			List<ThornhillMetric> metricList = new ArrayList<ThornhillMetric>();
			for (int i = 0; i < metrics.length; i++)
			{
				MetricIntrinsics newIntrinsics = metrics[i];
				ThornhillMetric metric = getThornhillMetric(newIntrinsics.getMetric());
				if ( metric instanceof ThornhillCustomerExperienceMetric ) {
					//Reset agent metric to prefixed name
					newIntrinsics = new MetricIntrinsics(newIntrinsics.getAgent(), metric.getAgentMetric(), newIntrinsics.getReportingState(), newIntrinsics.isShutoff());
				}
				if (metric != null)
				{
					metric.noticeIntrinsicsChanged(newIntrinsics);
					metricList.add(metric);
				}
			}
			return metricList;
		}
		
		/**
		 * Left empty here; the instance made in startListening overrides it to release its latch.
		 */
		public void initialMatchesFinished() throws ConnectionException {}
		
		public void noticeException(Exception e) throws ConnectionException
		{
			getModuleFeedback().verbose(e);
		}
	}
	
	/**
	 * Marks the root node changed so the tree repaints the agent-level display.
	 */
	private void notifyAgentChangedSync()
	{
		nodeChangedSync(getTypedRootSync());
	}
	
	private void notifyAgentChangedAsync()
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				notifyAgentChangedSync();
			}
		});
	}
	
	/**
	 * Marks the node of the metric's parent path as changed, not the metric's own node; when the
	 * parent wrapper is not cached, getOrCreateBusinessMetricPathNodeSync gets null and returns
	 * the root.
	 */
	private void notifyMetricChangedSync(ThornhillMetric metric)
	{
		ThornhillMetricPath parentMetricPath = metric.getParentMetricPath();
			ThornhillBusinessMetricPath metricParent = getThornhillBusinessMetricPath(parentMetricPath.getAgentMetricPrefix());
			nodeChangedSync(getOrCreateBusinessMetricPathNodeSync(metricParent));
	}
	
	private void notifyMetricsChangedAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				for (int i = 0; i < metrics.length; i++)
				{
					notifyMetricChangedSync(metrics[i]);
				}
			}
		});
	}
	
	/**
	 * Uses getMetricNodeSync, which matches children by AgentMetric, so a different wrapper for
	 * the same metric still finds the node.
	 */
	private void notifyMetricUnavailableSync(ThornhillMetric metric)
	{
		DefaultMutableTreeNode metricNode = getMetricNodeSync(metric);
		if (metricNode != null)
		{
			removeNodeFromParentSync(metricNode);
		}
	}
	
	private void notifyMetricsUnavailableSync(ThornhillMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			notifyMetricUnavailableSync(metrics[i]);
		}
	}
	
	private void notifyMetricsUnavailableAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				notifyMetricsUnavailableSync(metrics);
			}
		});
	}
	
	/**
	 * Making the node is the whole availability step; an existing node is left as it is.
	 */
	private void notifyResourceAvailableSync(ThornhillBusinessMetricPath metricPath)
	{
		getOrCreateBusinessMetricPathNodeSync(metricPath);
	}
	
	private void notifyResourcesAvailableAsync(final ThornhillBusinessMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				for (int i = 0; i < paths.length; i++)
				{
					notifyResourceAvailableSync(paths[i]);
				}
			}
		});
	}
	
	private void notifyResourceChangedSync(ThornhillBusinessMetricPath metricPath)
	{
		{
			nodeChangedSync(getOrCreateBusinessMetricPathNodeSync(metricPath));
		}
	}
	
	private void notifyResourcesChangedSync(ThornhillBusinessMetricPath[] metricPaths)
	{
		for (int i = 0; i < metricPaths.length; i++)
		{
			notifyResourceChangedSync(metricPaths[i]);
		}
	}
	
	private void notifyResourcesChangedAsync(final ThornhillBusinessMetricPath[] metricPaths)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				notifyResourcesChangedSync(metricPaths);
			}
		});
	}
		
	/**
	 * Hook called from the initial query's callback when its first batch ends; it does nothing
	 * here and can be overridden.
	 */
	protected void noticeRewindComplete()
	{		
	}
	
	/**
	 * Looks the node up in fMetricPathToNodeMap by the path's prefix and detaches it from its
	 * parent.
	 */
	private void notifyResourceUnavailableSync(ThornhillMetricPath metricPath)
	{
		removeNodeFromParentSync(getMetricPathNodeSync(metricPath));
	}
	
	private void notifyResourcesUnavailableAsync(final ThornhillMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				for (int i = 0; i < paths.length; i++)
				{
					notifyResourceUnavailableSync(paths[i]);
				}
			}
		});
	}
	
	/**
	 * Returns the existing or new leaf node for the metric, or null when the display filter
	 * rejects it or it has no parent path.
	 */
	private TreeNode addMetricIfNewSync(ThornhillBusinessMetric metric)
	{
		if (!metricShouldBeShownInTree(metric))
		{
			return null;
		}
		// Holding the map lock keeps the lookup and insert atomic, so two batches with the same
		// metric cannot both add a node.
		synchronized (fMetricPathToNodeMap)
		{
			TreeNode node = fMetricPathToNodeMap.get(metric.getAgentMetric());
			if (node != null)
			{
				return node;
			}
			ThornhillBusinessMetric businessMetric = metric;
			ThornhillMetricPath parentMetricPath = metric.getParentMetricPath();
			if (parentMetricPath != null)
			{
					// The parent's underlying path is wrapped again through the factory so that
					// getOrCreateBusinessMetricPathNodeSync gets a business path, and any missing
					// ancestor nodes are created.
					ThornhillBusinessMetricPath businessMetricPath = (ThornhillBusinessMetricPath)ThornhillBusinessItemFactory.createThornhillBusinessItem(parentMetricPath.getThornhillMetricPath());
					DefaultMutableTreeNode parentNode = getOrCreateBusinessMetricPathNodeSync(businessMetricPath);
					DefaultMutableTreeNode newMetricNode = getChildNodeForMetric(parentNode, businessMetric);
					if (newMetricNode != null)
					{
						return newMetricNode;
					}
					// Passing false means the node allows no children, so metric nodes stay leaves
					// under their path node.
					newMetricNode = new DefaultMutableTreeNode(businessMetric, false);
					fMetricPathToNodeMap.put(businessMetric.getAgentMetric(), newMetricNode);
					sortedInsertNodeIntoSync(fComparator, newMetricNode, parentNode);
					return newMetricNode;
			}
			return null;
		}
	}
	
	private void addMetricsIfNewSync(final ThornhillBusinessMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			addMetricIfNewSync(metrics[i]);
		}
	}
	
	private void addMetricsIfNewAsync(final ThornhillBusinessMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				addMetricsIfNewSync(metrics);
			}
		});
	}
	
	/**
	 * Only drops the map entry; detaching the node from the tree is done by
	 * notifyMetricUnavailableSync.
	 */
	private void removeMetricSync(ThornhillMetric metric)
	{
		synchronized (fMetricPathToNodeMap)
		{
			fMetricPathToNodeMap.remove(metric.getAgentMetric());
		}
	}
	
	private void removeMetricsSync(ThornhillMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			removeMetricSync(metrics[i]);
		}
	}
	
	private void removeMetricsAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				removeMetricsSync(metrics);
			}
		});
	}
	
	/**
	 * Only drops the map entry for the path's prefix; the node itself is detached by
	 * notifyResourceUnavailableSync.
	 */
	private void removePathSync(ThornhillMetricPath path)
	{
		synchronized (fMetricPathToNodeMap)
		{
			fMetricPathToNodeMap.remove(path.getAgentMetricPrefix());
		}
	}
	
	private void removePathsSync(ThornhillMetricPath[] paths)
	{
		for (int i = 0; i < paths.length; i++)
		{
			removePathSync(paths[i]);
		}
	}
	
	private void removePathsAsync(final ThornhillMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				removePathsSync(paths);
			}
		});
	}
	
	private DefaultMutableTreeNode getChildNodeForMetric(DefaultMutableTreeNode parentNode, ThornhillMetric metric)
	{
		for (int i = 0; i < parentNode.getChildCount(); i++)
		{
			if (parentNode.getChildAt(i).equals(metric))
			{
				return (DefaultMutableTreeNode)parentNode.getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * Set on the event thread by setMetricDisplayFilter; null means every metric is shown.
	 */
	private AgentMetricSpecifier fMetricDisplayFilter;
	
	/**
	 * With no filter every metric shows; otherwise the filter is matched against the metric's
	 * agent metric name.
	 */
	private boolean metricShouldBeShownInTree(ThornhillMetric metric)
	{
		if (fMetricDisplayFilter == null)
		{
			return true;
		}
		return fMetricDisplayFilter.matches(metric.getAgentMetric());
	}
	
	/**
	 * With no filter every path shows; with a filter set, only a null path is rejected.
	 */
	private boolean pathShouldBeShownInTree(ThornhillMetricPath metricPath)
	{
		if (fMetricDisplayFilter == null)
		{
			return true;
		}
		if (metricPath == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * A null path stands for metrics directly under the agent, so it maps to the root node.
	 */
	private DefaultMutableTreeNode getMetricPathNodeSync(ThornhillMetricPath metricPath)
	{
		if (metricPath == null)
		{
			return getTypedRootSync();
		}
		
		synchronized (fMetricPathToNodeMap)
		{
			return fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
		}
	}
	
	/**
	 * Finds the node under the parent path's node by the metric's AgentMetric, so a newer
	 * ThornhillMetric instance for the same metric still finds the node.
	 */
	private DefaultMutableTreeNode getMetricNodeSync(ThornhillMetric metric)
	{
		// Returns null when the metric is null, its parent node is missing or no child holds the
		// same AgentMetric, and callers then skip the removal.
		if (metric == null)
		{
			return null;
		}
		ThornhillMetricPath metricPath = metric.getParentMetricPath();
		DefaultMutableTreeNode metricPathNode = getMetricPathNodeSync(metricPath);
		if (metricPathNode == null)
		{
			return null;
		}
		int numChildren = metricPathNode.getChildCount();
		for (int i = 0; i < numChildren; i++)
		{
			TreeNode node = metricPathNode.getChildAt(i);
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node; // by policy and construction.
			Object userObject = child.getUserObject();
			if (userObject instanceof ThornhillMetric
					&& ((ThornhillMetric) userObject).getAgentMetric().equals(metric.getAgentMetric()))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the node for a path, creating it and any missing ancestor nodes. With a parent of
	 * fewer than 2 segments the process node is chosen but the new node is not inserted; with a
	 * 2-segment parent starting with kBusinessProcessesNodeName, such as "By Business Service|Book
	 * Trade", it goes straight under the process node; deeper parents recurse.
	 */
	private DefaultMutableTreeNode getOrCreateBusinessMetricPathNodeSync(ThornhillBusinessMetricPath metricPath)
	{
		if (metricPath == null)
		{
			return getTypedRootSync();
		}
		
		DefaultMutableTreeNode metricPathNode;
		synchronized (fMetricPathToNodeMap)
		{
			metricPathNode = fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
			if (metricPathNode == null)
			{
				metricPathNode = new BusinessMetricPathNode(metricPath);
				ThornhillMetricPath parentMetricPath = metricPath.getParentMetricPath();
				if (parentMetricPath != null)
				{
					ThornhillBusinessMetricPath metricPathParent = (ThornhillBusinessMetricPath)ThornhillBusinessItemFactory.createThornhillBusinessItem(parentMetricPath.getThornhillMetricPath());
				    boolean shouldAddNode = true;
					DefaultMutableTreeNode metricPathParentNode;
					if (metricPathParent.getAgentMetricPrefix().getSegmentCount() < 2) {
						metricPathParentNode = fBusinessProcessNode;
						shouldAddNode = false;
					}
					else if (metricPathParent.getAgentMetricPrefix().getSegmentCount() == 2 && 
							metricPathParent.getAgentMetricPrefix().getSegment(0).equals(kBusinessProcessesNodeName)) {
						metricPathParentNode = fBusinessProcessNode;
					}
					else {
						metricPathParentNode = getOrCreateBusinessMetricPathNodeSync(metricPathParent);
					}
					
					// The node is inserted and mapped only when both checks pass; otherwise the
					// new node is returned but is not in the tree or the map.
					if (pathShouldBeShownInTree(metricPath) && shouldAddNode)
					{
						sortedInsertNodeIntoSync(fComparator, metricPathNode, metricPathParentNode);
						fMetricPathToNodeMap.put(metricPath.getAgentMetricPrefix(), metricPathNode);					
					}
					
					// Alerts are subscribed for the parent and the path itself; subscribeAlertFor
					// reuses a listener that is already registered for the same prefix.
					subscribeAlertFor(metricPathParent);
				}
				subscribeAlertFor(metricPath);
			}
		}
		return metricPathNode;
	}


	/**
	 * Subscribe to this path for alert notifications
	 * @param metricPath
	 */
	private void subscribeAlertFor(ThornhillBusinessMetricPath metricPath)
	{
		AgentMetricPrefix metricPrefix = metricPath.getAgentMetricPrefix();
		// A listener already stored for this prefix is reused, otherwise a new one is built;
		// either way the subscription call below runs again.
		ATriageMapAlertStateListener listener = fActiveAlertListeners.get(metricPrefix);
		if(listener == null) {
			listener = new ATriageMapAlertStateListener()
			{				
				// Runs on the event thread. Each alerted prefix is matched to a cached path; for
				// an uncached prefix whose first segment is "Business Service", segments 1 and 3
				// name the service and transaction. For example "Business Service|Book
				// Trade|Business Transactions|BT: /trade" gives "Book Trade" and "BT: /trade",
				// which match a cached prefix ending in the marker segment whose segments 1 and 2
				// are the same names.
				public void alertStateChanged(final Map<MapEntityAlertTimeRange, Integer> alertState)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							for (MapEntityAlertTimeRange entityRange : alertState.keySet())
							{
								AgentMetricPrefix alertedMetricPrefix = entityRange.getMetricPrefix();
								ThornhillBusinessMetricPath alertedPath = fMetricPrefixToPathMap.get(alertedMetricPrefix);
								if(alertedPath == null && alertedMetricPrefix != null && 
										alertedMetricPrefix.getSegment(0).equals("Business Service")) {
									//This is a business transaction
									String bsName = alertedMetricPrefix.getSegment(1);
									String btName = alertedMetricPrefix.getSegment(3);
									//Iterate over the known paths looking for one with the same BS and BT
									for(AgentMetricPrefix candidatePrefix:fMetricPrefixToPathMap.keySet())
									{
										if(candidatePrefix.getLastSegment().equals("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg")) {
											String candidateBSName = candidatePrefix.getSegment(1);
											String candidateBTName = candidatePrefix.getSegment(2);
											if(candidateBSName.equals(bsName) && candidateBTName.equals(btName)) {
												alertedPath = fMetricPrefixToPathMap.get(candidatePrefix);
												break;
											}
										}																											
									}
								}
								
								getModuleFeedback().debug("\tBusiness tree alert received: " + alertedMetricPrefix + ": " + alertState.get(entityRange));
								
								// Each supported path type gets the alert count for its range; a
								// path of another type, or none found, only causes the refresh
								// below.
								if (alertedPath instanceof ThornhillBusinessProcess) {
									((ThornhillBusinessProcess)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
								}
								else if (alertedPath instanceof ThornhillBusinessTransaction) {
									((ThornhillBusinessTransaction)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
								}
								else if (alertedPath instanceof ThornhillBusinessTransactionComponent) {
									((ThornhillBusinessTransactionComponent)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
								}
								else if (alertedPath instanceof ThornhillCustomerExperienceMetricPath) {
									((ThornhillCustomerExperienceMetricPath)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
								}
										
								((SynchronizedTreeModel)fTree.getModel()).refreshTreeSync(fBusinessProcessNode);										
							}
						}
					});
					
				}
			};
		}
		
		// A customer-experience path with a TESS prefix is subscribed, and its listener stored,
		// under that prefix instead, so alerts raised on the TESS side reach it.
		if(metricPath instanceof ThornhillCustomerExperienceMetricPath) {
			MetricPrefix tessMetricPrefix = ((ThornhillCustomerExperienceMetricPath)(metricPath)).getTESSMetricPrefix();
			if(tessMetricPrefix != null) {
				metricPrefix = tessMetricPrefix.getAgentMetricPrefix();
			}
		}	
		
		try {
			// Subscribes from now onward; on a badly formed prefix a localized error is logged and
			// the listener is not stored.
			fTriageMapAlertManager.subscribeTriageMapAlert(metricPrefix, HistoricalQueryRange.getNowIntoTheFuture(), listener);
			fActiveAlertListeners.put(metricPrefix, listener);
		} catch (BadlyFormedNameException e1) {
			getModuleFeedback().error(this.fAgentUI.getThornhillUserInterface().getBusinessUI().getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Triage_Map_Subscription_Error",
			metricPrefix.toString()));
		}
	}
	
	/**
	 * Only for a three-segment prefix under kBusinessProcessesNodeName, that is process and
	 * transaction, such as "By Business Service|Book Trade|BT: /trade". It appends the marker
	 * segment to get the child prefix, then reuses the cached path for that prefix or creates,
	 * caches and shows a new one; any other prefix returns null.
	 */
	private ThornhillCustomerExperienceMetricPath getOrCreateCustomerExperienceMetricPathNode(ThornhillBusinessMetricPath metricPath)
	{
		ThornhillCustomerExperienceMetricPath customerExpPath = null;
		AgentMetricPrefix agentPrefix = metricPath.getAgentMetricPrefix();
		//If its a business transaction its possible that the node needs to show CE Metrics as a child
		if(agentPrefix.getSegmentCount() == 3 && agentPrefix.getSegment(0).equals(kBusinessProcessesNodeName)) {				
			AgentMetricPrefix custExpPath = null;
			try {
				custExpPath = AgentMetricPrefix.getAgentMetricPrefix(metricPath.getAgentMetricPrefix().getPathURL()+"|"+"kmuerxnjasdfgdfhjwerhgiusadfoiuoherg");
			} catch (BadlyFormedNameException e) {
				getModuleFeedback().verbose(e);
			}
			// The child's intrinsics are built locally with the exists state, copying the
			// transaction's shutoff and known-to-agent flags, since the server sends no folder for
			// this child.
			ESEResourceIntrinsics ceIntrinsics = new ESEResourceIntrinsics(metricPath.getAgentName(), 
																			custExpPath, 
																			ESEResourceReportingStateEnumeration.kExistsState,
																			metricPath.isShutoff(), 
																			true, 
																			metricPath.isKnownToCurrentAgent());
			ThornhillMetricPathInternal metricPathInternal = new ThornhillMetricPathInternal(fAgent, metricPath, ceIntrinsics.getMetricPrefix(), ceIntrinsics);
			
			//Check to see if a path already exists for this metric prefix
			ThornhillCustomerExperienceMetricPath existingPath = (ThornhillCustomerExperienceMetricPath) this.fMetricPrefixToPathMap.get(ceIntrinsics.getMetricPrefix().getAgentMetricPrefix());
			if(existingPath != null) {
				customerExpPath = existingPath;
			}
			else {
				customerExpPath = new ThornhillCustomerExperienceMetricPath(metricPathInternal);
				fMetricPrefixToPathMap.put(customerExpPath.getAgentMetricPrefix(), customerExpPath);
				getOrCreateBusinessMetricPathNodeSync(customerExpPath);				
			}
		}
		return customerExpPath;
	}

	/**
	 * Lookup only, with no creation and no query.
	 */
	DefaultMutableTreeNode getNodeForMetricPath(ThornhillMetricPath metricPath)
	{
		synchronized (fMetricPathToNodeMap)
		{
			return fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
		}
	}
	
	private DefaultMutableTreeNode getTypedRootSync()
	{
		return (DefaultMutableTreeNode)getRootSync();
	}
	
	/**
	 * Returns the metric's node when it already exists; otherwise it starts a query for the
	 * missing ancestor levels and returns null, and the node appears later through the callback.
	 * Metrics of another agent or another business process are refused with null.
	 */
	public TreeNode fetchMetric(ThornhillBusinessMetric metric)
	{
		if (!metric.getOwningThornhillAgent().equals(fAgent))
		{
			return null;
		}
		String kBusinessProcess = fBusinessProcess.getName();
		String kMetricBusinessProcess = metric.getBusinessProcessName();
		if (!kBusinessProcess.equals(kMetricBusinessProcess)) {
			return null;
		}
		List<IMetricTreeItemSpecifier> treeItemSpecifiers;
		
		synchronized (fMetricPathToNodeMap)
		{
			TreeNode node = fMetricPathToNodeMap.get(metric.getAgentMetric());
			if (node != null)
			{
				return node;
			}
			//Metric was not created so check to see if the metric URL is a TESS metric
			node = fCEMetricPathToNodeMap.get(metric.getMetricURL());
			if(node != null)
			{
				return node;
			}
			//execute an async metric path query to create the URL path that will link to the TESS metric
			treeItemSpecifiers = fetchMetricPrefix(metric.getMetric().getMetricPrefix());
		}
		
		// The per-level specifiers are ORed so the server answers them in one query.
		IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(treeItemSpecifiers.toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()])); 
		executeStructureQuery(treeItemsSpecifier, fMetricPathsNotification);
		
		return null;
	}

	/**
	 * Same contract as fetchMetric, for a path: returns an existing node, or starts the queries
	 * and returns null.
	 */
	public TreeNode fetchMetricPath(ThornhillBusinessMetricPath metricPath)
	{
		if (!metricPath.getOwningThornhillAgent().equals(fAgent))
		{
			return null;
		}
		String kBusinessProcess = fBusinessProcess.getName();
		String kMetricPathBusinessProcess = metricPath.getBusinessProcessName();
		if (!kBusinessProcess.equals(kMetricPathBusinessProcess)) {
			return null;
		}
		
		List<IMetricTreeItemSpecifier> treeItemSpecifiers;
		
		synchronized (fMetricPathToNodeMap)
		{
			TreeNode node = fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
			if (node != null)
			{
				return node;
			}
			//If the node is a Business transaction component and the last segment is Customer Experience Metrics
			//then we need to lookup any TESS metrics below the BT component as well
			if(metricPath instanceof ThornhillBusinessTransactionComponent &&
			   metricPath.getAgentMetricPrefix().getLastSegment().equals("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg")) 
			{
				// A component ending in the marker segment also needs the TESS metrics of its
				// service and transaction. For "Book Trade" and "BT: /trade", the pattern matches
				// "(.*)Business Service|Book Trade|Business Transactions|BT: /trade(.*)". Names
				// are quoted, so any regex characters in them match literally. The query
				// spans all domains and agents.
				ThornhillBusinessTransactionComponent btc = (ThornhillBusinessTransactionComponent)metricPath;
				//Create a regex reference to the CE business interactions under this transaction component
				//Message Volume per Interval|Business Service|Book Trade|Business Transactions|BT: /trade|$ISM$|Business Interactions:SCOPED:sla intersystem point|Available
				String ceMetricPath = "(.*)Business Service\\|" + Pattern.quote(btc.getBusinessProcessName()) + "\\|Business Transactions\\|"+Pattern.quote(btc.getBusinessTransactionName())+ "(.*)";
				// If the pattern is rejected the error is logged and only the plain structure
				// query below runs.
				MetricSpecifier specifier = null;
				try
				{
					specifier = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(), new AgentMetricSpecifier((ceMetricPath)));
				}
				catch (InvalidRegexException e)
				{
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					if (fTypeViewerHelper.getFeedback().isDebugEnabled())
					{
						fTypeViewerHelper.getFeedback().debug(e);
					}
				}
				if (specifier != null)
				{
					executeCEStructureQuery(specifier, fMetricPathsNotification);
				}
			}
			treeItemSpecifiers = fetchMetricPrefix(metricPath.getMetricPrefix());
		}
		IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(treeItemSpecifiers.toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()])); 
		executeStructureQuery(treeItemsSpecifier, fMetricPathsNotification);
		
		return null;
	}

	/**
	 * Calls startListening first, so the first fetch can wait up to 5 s for the initial matches
	 * while holding the node-map lock. For prefix "A|B|C" where "A|B" already has a node, the loop
	 * adds children-of specifiers for "A|B|C" and then "A|B", and stops there.
	 */
	private List<IMetricTreeItemSpecifier> fetchMetricPrefix(final MetricPrefix prefix)
	{
		synchronized (fMetricPathToNodeMap)
		{
			startListening();
			List<IMetricTreeItemSpecifier> treeItemSpecifiers = new ArrayList<IMetricTreeItemSpecifier>();
			AgentName agentName = prefix.getAgentName();
			AgentMetricPrefix parentPrefix = prefix.getAgentMetricPrefix();
			for (int i = parentPrefix.getSegmentCount() - 1; i >= 0; i--)
			{
				AgentMetricPrefix path = parentPrefix.getPrefixPathIncludingSegmentN(i);
				MetricPrefix fullPath = MetricPrefix.getMetricPrefix(agentName, path);
				IMetricTreeItemSpecifier treeItemSpecifier = new MatchExactMetricPrefixChildrenSpecifier(fullPath, true);
				treeItemSpecifiers.add(treeItemSpecifier);
				/**
				 * If we already have a metric path node for this path node (we can assume that any
				 * root folder of this path node is present already), then we terminate our path 
				 * node queries here
				 */
				TreeNode pathNode = fMetricPathToNodeMap.get(path);
				if(pathNode != null) {
					break;
				}
			}
			return treeItemSpecifiers;
		}
	}
	
	/**
	 * Wraps the callback for delivery through the main post office and registers it with the
	 * helper before it is used in a query.
	 */
	public MetricPathNotification createAndTrackMetricPathNotification(IMetricTreeNotification metricPathsNotification)
	{
		MetricPathNotification metricPathNotification = new MetricPathNotification(fMainPO, metricPathsNotification);
		fTypeViewerHelper.addQueryNotification(metricPathNotification);
		return metricPathNotification;
	}
	
	/**
	 * Finds the customer-experience parent for a TESS metric. When its prefix is not cached and
	 * starts with "Business Service", segments 1 and 3 give the service and transaction, and a
	 * cached three-segment prefix with those names in segments 1 and 2 gives the transaction. A
	 * cached prefix or no match returns null, and addCEMetrics then skips the metric.
	 */
	private ThornhillCustomerExperienceMetricPath getCEParentMetricPath(Metric metric)
	{
		AgentMetricPrefix agentMetricPrefix = metric.getMetricPrefix().getAgentMetricPrefix();
			ThornhillBusinessMetricPath parentPath = getThornhillBusinessMetricPath(agentMetricPrefix);
			
			//The metric is a TESS metric so find the CE metric path with the same BS and BT
			if (parentPath == null && 
					agentMetricPrefix.getSegment(0).equals("Business Service")) 
			{				
				String bsName = agentMetricPrefix.getSegment(1);
				String btName = agentMetricPrefix.getSegment(3);
				//Iterate over the known paths looking for one with the same BS and BT
				for(AgentMetricPrefix candidatePrefix:fMetricPrefixToPathMap.keySet())
				{
					if(candidatePrefix.getSegmentCount() == 3) {
						String candidateBSName = candidatePrefix.getSegment(1);
						String candidateBTName = candidatePrefix.getSegment(2);
						if(candidateBSName.equals(bsName) && candidateBTName.equals(btName)) {
							ThornhillBusinessMetricPath parentBTMetricPath = fMetricPrefixToPathMap.get(candidatePrefix);
							//Found a BT path, create the CE metric Path
							ThornhillCustomerExperienceMetricPath ceMetricPath = getOrCreateCustomerExperienceMetricPathNode(parentBTMetricPath);
							// The TESS prefix is stored before subscribing again, so
							// subscribeAlertFor now subscribes under the TESS prefix.
							ceMetricPath.setTESSMetricPrefix(metric.getMetricPrefix());
							subscribeAlertFor(ceMetricPath);
							return ceMetricPath;
						}
					}
				}
				return null;
			}
			else {
				return null;
			}	
	}
	
	/**
	 * Thrown by getParentMetricPath when the containing path is not cached; addMetrics catches it
	 * and parks the metric.
	 */
	private static class ParentDoesNotExistException extends Exception
	{
		private static final long	serialVersionUID	= -3224317327309693736L;

		public ParentDoesNotExistException(String s)
		{
			super(s);
		}
	}
	
	/**
	 * A metric whose prefix has zero segments sits at the agent root and gets a null parent;
	 * otherwise the parent is the cached path for the metric's own prefix, and a missing one
	 * throws.
	 */
	private ThornhillMetricPath getParentMetricPath(Metric metric) throws BusinessProcessTreeModel.ParentDoesNotExistException
	{
		if (metric.getMetricPrefix().getAgentMetricPrefix().getSegmentCount() == 0)
		{
			return null;
		}
		ThornhillBusinessMetricPath parentPath = getThornhillBusinessMetricPath(metric.getMetricPrefix().getAgentMetricPrefix());
		if (parentPath == null)
		{
			throw new ParentDoesNotExistException(Messages.getString("BusinessProcessTreeModel.PathNotFoundException_Log", metric.getMetricPrefix())); //$NON-NLS-1$
		}
		return parentPath;
	}
	
	private ThornhillBusinessMetricPath getThornhillBusinessMetricPath(AgentMetricPrefix metricPrefix)
	{
		ThornhillBusinessMetricPath path;
		synchronized (fMetricPrefixToPathMap)
		{
			path = fMetricPrefixToPathMap.get(metricPrefix);
		}
		return path;
	}
	
	private ThornhillMetric getThornhillMetric(final Metric metric)
	{
		ThornhillMetric cachedMetric;
		synchronized (fMetricToThornhillMetricMap)
		{
			cachedMetric = fMetricToThornhillMetricMap.get(metric);
		}
		return cachedMetric;
	}
	
	/**
	 * Returns the cached wrapper for the folder or creates one. Its parent prefix drops the last
	 * segment, so "By Business Service|Book Trade|BT: /trade" (3 segments, index 1) gives "By
	 * Business Service|Book Trade"; the cached parent is preferred, then the agent's own path, and
	 * a one-segment prefix or an unknown parent gets null.
	 */
	private ThornhillBusinessMetricPath getOrCreateThornhillBusinessMetricPath(final ESEResourceIntrinsics intrinsics)
	{
		AgentMetricPrefix metricPrefix = intrinsics.getMetricPrefix().getAgentMetricPrefix();
		synchronized (fMetricPrefixToPathMap)
		{
			ThornhillBusinessMetricPath existingPath = getThornhillBusinessMetricPath(metricPrefix);
			if (existingPath == null)
			{
				ThornhillMetricPath parentPath = null;
				if (metricPrefix.getSegmentCount() > 1)
				{
					AgentMetricPrefix parentPrefix = AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.getPrefixPathIncludingSegmentN((metricPrefix.getSegmentCount() - 1) - 1));
					parentPath = getThornhillBusinessMetricPath(parentPrefix);
					if (parentPrefix == null)
					{
						Assertion.wilyFail();
					}
					if (parentPath == null)
					{
						try
						{
							parentPath = fAgent.findThornhillMetricPathFromAgentMetricPrefix(parentPrefix);
						}
						catch (MetricPathNotFoundException mpe)
						{
							// This could be a root metric path.
							getModuleFeedback().trace(mpe.getLocalizedMessage());
						}
					}
				}
				ThornhillMetricPathInternal item = new ThornhillMetricPathInternal(fAgent, parentPath, intrinsics.getMetricPrefix(), intrinsics);
				// The factory picks the business subtype for the path, and the result is cached so
				// later lookups and alerts find this same instance.
				existingPath = (ThornhillBusinessMetricPath)ThornhillBusinessItemFactory.createThornhillBusinessItem(item);
				fMetricPrefixToPathMap.put(metricPrefix, existingPath);
			}
			return existingPath;
		}
	}
	
	/**
	 * Creates customer-experience wrappers only for metrics whose parent getCEParentMetricPath can
	 * resolve; the others are dropped rather than parked, unlike in addMetrics, and node creation
	 * is posted to the event thread.
	 */
	public void addCEMetrics(MetricIntrinsics[] metrics) throws ConnectionException
	{
		List<ThornhillMetric> metricList = new ArrayList<ThornhillMetric>();
		
		synchronized (fMetricToThornhillMetricMap)
		{
			for (int i = 0; i < metrics.length; i++)
			{
				Metric tessMetric = metrics[i].getMetric();
				ThornhillCustomerExperienceMetricPath ceParentMetricPath = getCEParentMetricPath(tessMetric);
				if(ceParentMetricPath != null) {
					ThornhillCustomerExperienceMetric ceMetric = ThornhillBusinessItemFactory.createThornhillCustomerExperienceMetric(	metrics[i],
							ceParentMetricPath,
							fAgent);
					fMetricToThornhillMetricMap.put(tessMetric, ceMetric);
					metricList.add(ceMetric);
				}
			}			
		}
		
		addMetricsIfNewAsync(metricList.toArray(new ThornhillBusinessMetric[metricList.size()]));
		
	}

	
	/**
	 * Wraps each metric with its cached parent path and caches it, replacing any earlier wrapper
	 * for the same metric, then posts node creation; a metric without a cached parent goes to
	 * fParentlessMetrics instead. The metric map lock is taken before the parked-list lock.
	 */
	public void addMetrics(MetricIntrinsics[] metrics) throws ConnectionException
	{
		List<ThornhillMetric> metricList = new ArrayList<ThornhillMetric>();
		synchronized (fMetricToThornhillMetricMap)
		{
			for (int i = 0; i < metrics.length; i++)
			{
				try
				{
					ThornhillBusinessMetric metric = ThornhillBusinessItemFactory.createThornhillBusinessMetric(metrics[i], 
																	getParentMetricPath(metrics[i].getMetric()), fAgent);
					fMetricToThornhillMetricMap.put(metrics[i].getMetric(), metric);
					metricList.add(metric);
				}
				catch (ParentDoesNotExistException e)
				{
					synchronized (fParentlessMetrics)
					{
						fParentlessMetrics.add(metrics[i]);
					}
				}
			}
		}
		addMetricsIfNewAsync(metricList.toArray(new ThornhillBusinessMetric[metricList.size()]));
	}
	
	/**
	 * Removes the cached wrappers and posts removal of their node-map entries; metrics never
	 * cached are ignored.
	 */
	public void removeMetrics(MetricIntrinsics[] metrics) throws ConnectionException
	{
		List<ThornhillMetric> metricsList = new ArrayList<ThornhillMetric>();
		synchronized (fMetricToThornhillMetricMap)
		{
			for (int i = 0; i < metrics.length; i++)
			{
				ThornhillMetric metric = fMetricToThornhillMetricMap.remove(metrics[i].getMetric());
				if (metric != null)
				{
					metricsList.add(metric);
				}
			}
		}
		removeMetricsAsync(metricsList.toArray(new ThornhillMetric[metricsList.size()]));
	}
	
	/**
	 * Removes the cached path wrappers and posts removal of their node-map entries; unknown
	 * prefixes are ignored.
	 */
	public void removePaths(ESEResourceIntrinsics[] paths) throws ConnectionException
	{
		List<ThornhillMetricPath> pathsList = new ArrayList<ThornhillMetricPath>();
		synchronized (fMetricPrefixToPathMap)
		{
			for (int i = 0; i < paths.length; i++)
			{
				ThornhillMetricPath path = fMetricPrefixToPathMap.remove(paths[i].getMetricPrefix().getAgentMetricPrefix());
				if (path != null)
				{
					pathsList.add(path);
				}
			}
		}
		removePathsAsync(pathsList.toArray(new ThornhillMetricPath[pathsList.size()]));
	}
	
	/**
	 * Splits a batch by source: items from the agent named "TESS Agent" go to the
	 * customer-experience arrays, keeping only whitelisted metric names, and all other items go to
	 * the plain arrays. Each array is sorted shallowest first.
	 */
	private static class TreeItemOrganizer
	{
		private ESEResourceIntrinsics[]	fFolders;
		private MetricIntrinsics[]		fMetrics;
		//Separate customer experience metrics
		private ESEResourceIntrinsics[]	fCEFolders = null;
		private MetricIntrinsics[]		fCEMetrics = null;
		
		public TreeItemOrganizer(IAgentMetricTreeItem[] items)
		{
			List<ESEResourceIntrinsics> folders = new ArrayList<ESEResourceIntrinsics>();
			List<MetricIntrinsics> metrics = new ArrayList<MetricIntrinsics>();
			List<ESEResourceIntrinsics> ceFolders = new ArrayList<ESEResourceIntrinsics>();
			List<MetricIntrinsics> ceMetrics = new ArrayList<MetricIntrinsics>();
			for (int i = 0; i < items.length; i++)
			{
				IAgentMetricTreeItem metricTreeItem = items[i];
				if(metricTreeItem.getAgent().getAgentName().equals("TESS Agent")) {
				//separate out metric types into their own arrays
					if (metricTreeItem.isMetric())
					{
						MetricIntrinsics metricIntrinsics = (MetricIntrinsics)metricTreeItem;
						
						if(AllowedCEMetrics.isMetricAllowed(metricIntrinsics.getMetric().getName()))
						{
							ceMetrics.add(metricIntrinsics);
						}	
					}
					else
					{
						ceFolders.add((ESEResourceIntrinsics)metricTreeItem);
					}
				}
				else {
					if (metricTreeItem.isMetric())
					{
						metrics.add((MetricIntrinsics)metricTreeItem);
					}
					else
					{
						folders.add((ESEResourceIntrinsics)metricTreeItem);
					}
				}
			}
			fMetrics = metrics.toArray(new MetricIntrinsics[metrics.size()]);						
			Arrays.sort(fMetrics, new MetricComparator());
			fCEMetrics = ceMetrics.toArray(new MetricIntrinsics[ceMetrics.size()]);						
			Arrays.sort(fCEMetrics, new MetricComparator());
			ESEResourceIntrinsics[] sortedFolders = folders.toArray(new ESEResourceIntrinsics[folders.size()]);
			Arrays.sort(sortedFolders, new PathComparator());
			ESEResourceIntrinsics[] ceSortedFolders = ceFolders.toArray(new ESEResourceIntrinsics[ceFolders.size()]);
			Arrays.sort(ceSortedFolders, new PathComparator());
			fFolders = sortedFolders;
			fCEFolders = ceSortedFolders;
		}
	}
	
	/**
	 * Reacts only when earlier agent intrinsics exist, that is to a change and not to the first
	 * report, by refreshing the root.
	 */
	final class AgentEventHandler extends ThornhillAgentEventAdapter
	{
		
		@Override
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event)
		{
			if (((ThornhillAgentEvent)event).getPreviousESEAgentIntrinsics() != null)
			{
				notifyAgentChangedAsync();
			}
		}
	}
	
	/**
	 * Root node for the process; its constructor runs inside the model's constructor, subscribing
	 * the process's alerts and caching the process under its own prefix.
	 */
	private class BusinessProcessNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode
	{
		private static final long	serialVersionUID	= 5946418640553173249L;
		
		volatile boolean	fIsExpanded = false;
		

		public BusinessProcessNode(ThornhillBusinessProcess businessProc)
		{
			super(businessProc);
			subscribeAlertFor(fBusinessProcess);
			fMetricPrefixToPathMap.put(businessProc.getAgentMetricPrefix(), businessProc);
		}
		
		public void expand(boolean synchronous)
		{
			if (fIsExpanded)
			{
				return;
			}
			fIsExpanded = true;
			
			// The flag is set before this check, so once expanded the node never queries again,
			// even if its children are later removed.
			if (getChildCount() > 0)
			{
				// Children are already loaded, so the expand request can be ignored.
				return;
			}
			
			ThornhillBusinessProcess businessProc = (ThornhillBusinessProcess)getUserObject();
			MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(businessProc.getMetricPrefix(), true);
			executeStructureQuery(specifier, fMetricPathsNotification);
		}
		
	}
	
	private class BusinessMetricPathNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode
	{
		private static final long	serialVersionUID	= 5946418640553173249L;
		
		volatile boolean	fIsExpanded = false;
		

		public BusinessMetricPathNode(ThornhillBusinessMetricPath businessMetricPath)
		{
			super(businessMetricPath);
		}
		
		/**
		 * Expands once: it queries the path's children and, for a transaction, also runs the regex
		 * query for customer-experience metrics under it.
		 */
		public void expand(boolean synchronous)
		{
			if (fIsExpanded)
			{
				return;
			}
			fIsExpanded = true;
			
			ThornhillBusinessMetricPath businessMetricPath = (ThornhillBusinessMetricPath)getUserObject();
			MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(businessMetricPath.getMetricPrefix(), true);
			executeStructureQuery(specifier, fMetricPathsNotification);
			if(businessMetricPath instanceof ThornhillBusinessTransaction) {
				MetricSpecifier ceSpec = getCustomerExperienceMetricsSpecifier((ThornhillBusinessTransaction)businessMetricPath);
				executeCEStructureQuery(ceSpec, fMetricPathsNotification);
			}
		}

		private MetricSpecifier getCustomerExperienceMetricsSpecifier(ThornhillBusinessTransaction btMetricPath)
		{
			//Create a regex reference to the CE business interactions under this transaction
			//Message Volume per Interval|Business Service|Book Trade|Business Transactions|BT: /trade|$ISM$|Business Interactions:SCOPED:sla intersystem point|Available
			String ceMetricPath = "(.*)Business Service\\|" + Pattern.quote(btMetricPath.getBusinessProcessName()) + "\\|Business Transactions\\|"+Pattern.quote(btMetricPath.getBusinessTransactionName())+ "(.*)";
			MetricSpecifier specifier = null;
			try
			{
				specifier = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(), new AgentMetricSpecifier((ceMetricPath)));
			}
			catch (InvalidRegexException e)
			{
				fTypeViewerHelper.getFeedback().error(e.getMessage());
				if (fTypeViewerHelper.getFeedback().isDebugEnabled())
				{
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
			return specifier;
		}
		

		
	}
	
	private String fBusinessProcessPrefixString;

	private String kBusinessProcessesNodeName;

	/**
	 * Synchronous form of the itemsAdded body for a batch the caller already has: it runs on the
	 * caller's thread, calls addMetrics even for an empty metric array, does not handle
	 * customer-experience metrics, and still posts the node changes to the event thread.
	 */
	void addItems(final IAgentMetricTreeItem[] paths)
	{
		try
		{
			final TreeItemOrganizer organizer = new TreeItemOrganizer(paths);
			List<ThornhillBusinessMetricPath> newPaths = new ArrayList<ThornhillBusinessMetricPath>();				
			for (int i = 0; i < organizer.fFolders.length; i++)
			{
				ThornhillBusinessMetricPath path = getOrCreateThornhillBusinessMetricPath(organizer.fFolders[i]);
				newPaths.add(path);
			}
			if (paths.length > 0)
			{
				notifyResourcesAvailableAsync(newPaths.toArray(new ThornhillBusinessMetricPath[newPaths.size()]));
			}

			// Must follow the folder loop so metrics find their parent wrappers already cached;
			// any still unresolved are retried from the parked list below.
			addMetrics(organizer.fMetrics);

			MetricIntrinsics[] orphanedMetrics;
			synchronized (fParentlessMetrics)
			{
				orphanedMetrics = fParentlessMetrics.toArray(new MetricIntrinsics[fParentlessMetrics.size()]);
				fParentlessMetrics.clear();
			}
			if (orphanedMetrics.length > 0)
			{
				Arrays.sort(orphanedMetrics, new MetricComparator());
				addMetrics(orphanedMetrics);
			}
		}
		catch(ConnectionException exception)
		{
			getModuleFeedback().verbose(exception);
		}	
	}

}
