/*
 * Builds and maintains the Swing tree for one agent's metric hierarchy: an AgentNode root,
 * MetricPathNode nodes for paths and leaf nodes for metrics. Structure queries go to the metric
 * tree manager service and run on the TypeViewerHelper's executor. Their results come back on
 * non-Swing threads through MetricPathsNotification, which updates the prefix-to-path and
 * metric-to-wrapper maps under each map's own lock. It then posts the matching tree edits to the
 * Swing event thread with invokeLater, where the *Sync methods change the nodes.
 * fMetricPathToNodeMap is read and written from both kinds of thread, so every compound
 * lookup-then-insert on it holds its monitor. Lazy expansion and the fetch methods both call
 * startListening before anything else, which loads the agent's top level first.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.IThornhillAgentEventListener;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metrictree.BooleanOrMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.swing.SynchronizedTreeModel;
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

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The *Sync methods expect to run on the Swing event thread and edit nodes directly. Each *Async
 * twin only queues its *Sync partner with invokeLater, so callbacks from query threads never touch
 * the tree themselves.
 */
public class AgentTreeModel extends SynchronizedTreeModel implements
		KThornhillUserInterfaceConstants
{
	private static final long serialVersionUID = -3356736902226351014L;

	/**
	 * Orders metrics by the depth of their parent prefix, shallowest first. For example, a metric
	 * under A|B (2 segments) sorts before one under A|B|C (3 segments), because 2 - 3 is negative.
	 */
	private static class MetricComparator implements Comparator<MetricIntrinsics>
	{
		public int compare( MetricIntrinsics metric1, MetricIntrinsics metric2 )
		{
			return metric1.getMetric().getAgentMetric().getAgentMetricPrefix()
					.getSegmentCount()
					- metric2.getMetric().getAgentMetric().getAgentMetricPrefix()
							.getSegmentCount();
		}
	}

	/**
	 * Orders resources by prefix depth, shallowest first. itemsAdded relies on this so a parent
	 * path's wrapper exists before its children look it up in getOrCreateThornhillMetricPath.
	 */
	private static class PathComparator implements Comparator<ESEResourceIntrinsics>
	{
		public int compare( ESEResourceIntrinsics resource1,
							ESEResourceIntrinsics resource2 )
		{
			return resource1.getMetricPrefix().getAgentMetricPrefix().getSegmentCount()
					- resource2.getMetricPrefix().getAgentMetricPrefix()
							.getSegmentCount();
		}
	}

	/**
	 * Maps each Metric to its wrapper; guarded by synchronizing on the map itself. addMetrics
	 * fills it and removeMetrics empties it, and the notification callbacks use it to find
	 * wrappers for removed or changed items.
	 */
	private final Map<Metric, ThornhillMetric> fMetricsToThornhillMetrics = new HashMap<Metric, ThornhillMetric>();
	private final ThornhillObjectComparator fComparator;
	private final IThornhillAgentEventListener fAgentEventHandler;
	private final ThornhillAgent fAgent;
	/**
	 * Maps each full MetricPrefix to its path wrapper; guarded by its own monitor.
	 */
	private final Map<MetricPrefix, ThornhillMetricPath> fMetricPrefixesToPaths = new HashMap<MetricPrefix, ThornhillMetricPath>();
	/**
	 * Metrics that arrived before their parent path's wrapper existed; the next itemsAdded call
	 * retries them.
	 */
	private final List<MetricIntrinsics> fParentlessMetrics = new ArrayList<MetricIntrinsics>();
	/**
	 * When null, every metric and path is shown; it is only consulted when a node is added.
	 */
	private AgentMetricSpecifier fMetricDisplayFilter;
	private IMetricTreeManager fMetricTreeManager;
	private SessionToken fSessionToken;
	private PostOffice fMainPO;
	private IMetricTreeNotification fMetricPathsNotification;
	private final AgentManagerUserInterface fAgentUI;
	/**
	 * Holds two kinds of keys: AgentMetricPrefix for path nodes and AgentMetric for metric nodes.
	 * The raw Map casts at the put calls are what allow both types in. Callers also synchronize on
	 * it explicitly so that check-then-insert sequences stay atomic.
	 */
	private final Map<IIsengardReadResolve, DefaultMutableTreeNode> fMetricPathToNodeMap;
	/**
	 * volatile so a thread calling startListening sees a true value set by another thread and
	 * returns early.
	 */
	private volatile boolean fIsListening = false;
	private final TypeViewerHelper fTypeViewerHelper;

	public AgentTreeModel(final AgentManagerUserInterface agentUI,
			final ThornhillAgent agent) {
		super(new DefaultMutableTreeNode(agent), true); // placeholder root,
														// replaced by setRoot
														// below

		fTypeViewerHelper = new TypeViewerHelper(agentUI
				.getThornhillUserInterface(), "InvestigatorTree");

		setRoot(new AgentNode(agent));

		fAgent = agent;
		fMetricPathToNodeMap = new Hashtable<IIsengardReadResolve, DefaultMutableTreeNode>();

		fComparator = new ThornhillObjectComparator(agentUI.getCollator(), agentUI
				.getStringLocalizer());

		fAgentEventHandler = new AgentEventHandler();
		// Lets agent descriptor changes refresh the root node; tearDown removes this listener
		// again.
		fAgent.addBroadcastListenerWithRewind(fAgentEventHandler);

		fAgentUI = agentUI;
		{
			// Session token passed with every asynchronous tree query.
			fSessionToken = agentUI.getConsole().getAllManagersHandle()
					.getNexusManager()
							.getSessionToken();
		}
		fMetricPathsNotification = new MetricPathsNotification();
		{
			fMainPO = agentUI.getThornhillUserInterface().getAllManagersHandle()
					.getNexusManager()
					.getMainPO();
		}

		try
		{
			// If the service lookup fails, the error is only logged and fMetricTreeManager stays
			// null.
			fMetricTreeManager = MessageServiceFactory
					.getService(fMainPO, IMetricTreeManager.class);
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

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fAgentUI.getModuleFeedback();
	}

	public void setMetricDisplayFilter(final AgentMetricSpecifier filter)
	{
		// Must be called on the Swing thread; nodes already in the tree are not re-filtered, only
		// those added later.
		SwingAssertion.assertSwingSafe();

		fMetricDisplayFilter = filter;
	}

	/**
	 * Wraps the server call in a runnable for the helper's executor, so the caller never blocks on
	 * the network. The given notification is wrapped and tracked by
	 * createAndTrackMetricPathNotification before it is handed to the server.
	 */
	private void executeStructureQuery(final IMetricTreeItemSpecifier specifier,
			final IMetricTreeNotification pathsNotification)
	{
		Runnable queryRunnable = new Runnable() {
			public void run()
			{
				try
				{
					fMetricTreeManager.executeAsyncTreeQuery(fSessionToken, specifier, -1L,
							Long.MAX_VALUE,
							createAndTrackMetricPathNotification(pathsNotification));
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
					// A bad session is escalated as an error, while connection, endpoint and query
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

	private void executeRunnableAsync(final Runnable runnable)
	{
		try
		{
			// If the hand-off is interrupted, the runnable is dropped without running.
			fTypeViewerHelper.executeAsync(runnable);
		}
		catch (InterruptedException e)
		{
		} // interruption is ignored; the query is not run
	}

	/**
	 * Loads the agent's top level once: it queries the children of the agent's empty root prefix
	 * and blocks the calling thread until the initial matches finish or the wait runs out. The
	 * flag is set afterwards even when the wait timed out or the name was rejected, so later calls
	 * return immediately.
	 */
	public void startListening()
	{
		if (fIsListening)
		{
			return;
		}

		final Latch latch = new Latch();
		try
		{
			// An empty segment array gives the agent's root prefix.
			AgentMetricPrefix agentMetricPrefix = AgentMetricPrefix
					.getAgentMetricPrefix(new String[] {});
			MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(
					MetricPrefix.getMetricPrefix(fAgent.getAgentName(), agentMetricPrefix),
					true); // query the children of the agent's root path
			// Overrides the empty initialMatchesFinished so that the subclass hook runs and the
			// waiting thread is released.
			IMetricTreeNotification initialPathsNotification = new MetricPathsNotification() {
				public void initialMatchesFinished() throws ConnectionException
				{
					noticeRewindComplete();
					latch.release();
				}
			};
			executeStructureQuery(specifier, initialPathsNotification);
			// Returns after the latch is released or after 5000 ms, whichever comes first; the
			// result is not checked.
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
		fIsListening = true;
	}

	/**
	 * Stops agent events and tears down the helper, which also holds the notifications registered
	 * by createAndTrackMetricPathNotification.
	 */
	public void tearDown()
	{
		fAgent.removeBroadcastListener(fAgentEventHandler);
		fTypeViewerHelper.teardown();
	}

	private void notifyAgentChangedSync()
	{
		nodeChangedSync(getTypedRootSync());
	}

	private void notifyAgentChangedAsync()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				notifyAgentChangedSync();
			}
		});
	}

	private void notifyMetricChangedSync(final ThornhillMetric metric)
	{
		// Refreshes the metric's parent path node rather than the metric's own node, creating the
		// path node if it is missing.
		nodeChangedSync(getOrCreateMetricPathNodeSync(metric.getParentMetricPath()));
	}

	private void notifyMetricsChangedAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() {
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
	 * Finds the node by scanning the parent path's children; nothing happens if the parent path
	 * node or the metric node is not found.
	 */
	private void notifyMetricUnavailableSync(final ThornhillMetric metric)
	{
		DefaultMutableTreeNode metricNode = getMetricNodeSync(metric);
		if (metricNode != null)
		{
			removeNodeFromParentSync(metricNode);
		}
	}

	private void notifyMetricsUnavailableSync(final ThornhillMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			notifyMetricUnavailableSync(metrics[i]);
		}
	}

	private void notifyMetricsUnavailableAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				notifyMetricsUnavailableSync(metrics);
			}
		});
	}

	private void notifyResourceChangedSync(final ThornhillMetricPath metricPath)
	{
		nodeChangedSync(getOrCreateMetricPathNodeSync(metricPath));
	}

	private void notifyResourcesChangedAsync(final ThornhillMetricPath[] metricPaths)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				notifyResourcesChangedSync(metricPaths);
			}
		});
	}

	private void notifyResourcesChangedSync(final ThornhillMetricPath[] metricPaths)
	{
		for (int i = 0; i < metricPaths.length; i++)
		{
			notifyResourceChangedSync(metricPaths[i]);
		}
	}

	private void notifyResourceAvailableSync(final ThornhillMetricPath metricPath)
	{
		getOrCreateMetricPathNodeSync(metricPath);
	}

	private void notifyResourcesAvailableAsync(final ThornhillMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for (int i = 0; i < paths.length; i++)
				{
					notifyResourceAvailableSync(paths[i]);
				}
			}
		});
	}

	/**
	 * Subclass hook, called once the initial startListening query reports that its initial matches
	 * are finished; it runs on the notification thread, not the Swing thread.
	 */
	protected void noticeRewindComplete()
	{
	}

	private void notifyResourceUnavailableSync(final ThornhillMetricPath metricPath)
	{
		// Only looks the path node up in the map, so a path that was never added is not created
		// here.
		removeNodeFromParentSync(getMetricPathNodeSync(metricPath));
	}

	private void notifyResourcesUnavailableAsync(final ThornhillMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() {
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
	 * Adds a metric's leaf node unless the filter rejects it (then null) or the map already holds
	 * a node for its AgentMetric. Otherwise it creates the missing ancestor path nodes, checks the
	 * parent's children, and inserts a new leaf at its sorted position.
	 */
	private TreeNode addMetricIfNewSync(final ThornhillMetric metric)
	{
		if (!metricShouldBeShownInTree(metric))
		{
			return null;
		}

		synchronized (fMetricPathToNodeMap)
		{
			TreeNode node = (TreeNode) fMetricPathToNodeMap.get(metric.getAgentMetric());
			if (node != null)
			{
				return node;
			}

			{
				ThornhillMetricPath metricPath = metric.getParentMetricPath();
				DefaultMutableTreeNode parentNode = getOrCreateMetricPathNodeSync(metricPath);

				DefaultMutableTreeNode newMetricNode = getChildMetric(parentNode, metric);
				if (newMetricNode == null)
				{
					newMetricNode = new DefaultMutableTreeNode(metric, false);
					((Map) fMetricPathToNodeMap).put(metric.getAgentMetric(), newMetricNode);
					sortedInsertNodeIntoSync(fComparator, newMetricNode, parentNode);
				}
				return newMetricNode;
			}
		}
	}

	/**
	 * Drops only the map entry; removing the tree node is done by notifyMetricsUnavailableAsync,
	 * which itemsRemoved queues first.
	 */
	private void removeMetricSync(final ThornhillMetric metric)
	{
		synchronized (fMetricPathToNodeMap)
		{
			fMetricPathToNodeMap.remove(metric.getAgentMetric());
		}
	}

	/**
	 * Drops only the path node's map entry; itemsRemoved queues the node's removal from the tree
	 * before this.
	 */
	private void removePathSync(final ThornhillMetricPath path)
	{
		synchronized (fMetricPathToNodeMap)
		{
			fMetricPathToNodeMap.remove(path.getAgentMetricPrefix());
		}
	}

	/**
	 * Looks through the parent's current children before a new leaf is created.
	 */
	private DefaultMutableTreeNode getChildMetric(final DefaultMutableTreeNode parentNode,
			final ThornhillMetric metric)
	{
		for (int i = 0; i < parentNode.getChildCount(); i++)
		{
			if (parentNode.getChildAt(i).equals(metric))
			{
				return (DefaultMutableTreeNode) parentNode.getChildAt(i);
			}
		}
		return null;
	}

	private boolean metricShouldBeShownInTree(final ThornhillMetric metric)
	{
		if (fMetricDisplayFilter == null)
		{
			return true;
		}
		return fMetricDisplayFilter.matches(metric.getAgentMetric());
	}

	/**
	 * Tests the filter against a made-up metric placed directly under the path, so a path is shown
	 * exactly when a metric under it could pass. A null path is hidden, and a prefix that cannot
	 * form a metric name is logged and shown.
	 */
	private boolean pathShouldBeShownInTree(final ThornhillMetricPath metricPath)
	{
		if (fMetricDisplayFilter == null)
		{
			return true;
		}
		if (metricPath == null)
		{
			return false;
		}
		try
		{
			// a dummy metric under the path, used only to test the filter
			AgentMetric attr = AgentMetric.getAgentMetric(metricPath
					.getAgentMetricPrefix(), "Dana Example", 0);
			return fMetricDisplayFilter.matches(attr);
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().verbose(e);
		}
		return true;
	}

	private void addMetricsIfNewAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				addMetricsIfNewSync(metrics);
			}
		});
	}

	private void addMetricsIfNewSync(final ThornhillMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			addMetricIfNewSync(metrics[i]);
		}
	}

	private void removeMetricsAsync(final ThornhillMetric[] metrics)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				removeMetricsSync(metrics);
			}
		});
	}

	private void removeMetricsSync(final ThornhillMetric[] metrics)
	{
		for (int i = 0; i < metrics.length; i++)
		{
			removeMetricSync(metrics[i]);
		}
	}

	private void removePathsAsync(final ThornhillMetricPath[] paths)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				removePathsSync(paths);
			}
		});
	}

	private void removePathsSync(final ThornhillMetricPath[] paths)
	{
		for (int i = 0; i < paths.length; i++)
		{
			removePathSync(paths[i]);
		}
	}

	/**
	 * A null path means the agent root. An unknown path gives null; this lookup never creates
	 * nodes.
	 */
	private DefaultMutableTreeNode getMetricPathNodeSync(final ThornhillMetricPath metricPath)
	{
		if (metricPath == null)
		{
			return getTypedRootSync();
		}

		synchronized (fMetricPathToNodeMap)
		{
			return fMetricPathToNodeMap.get(metricPath
					.getAgentMetricPrefix());
		}
	}

	/**
	 * Matching is by AgentMetric, not by wrapper identity, so a node created for an older wrapper
	 * is still found.
	 */
	private DefaultMutableTreeNode getMetricNodeSync(final ThornhillMetric metric)
	{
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
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node;
			Object userObject = child.getUserObject();
			// The match is by the metric's AgentMetric, so a newer ThornhillMetric instance for
			// the same metric still finds the node.
			if (userObject instanceof ThornhillMetric
					&& ((ThornhillMetric) userObject).getAgentMetric().equals(
							metric.getAgentMetric()))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Creates missing path nodes up to the first one the map knows, recursing through the parent
	 * paths to the root. For example, if A exists but A|B|C does not, the recursion creates A|B
	 * under A and then A|B|C under A|B. Nested synchronized blocks on the same map re-enter
	 * without blocking. When the filter rejects a path, its node is built but neither inserted nor
	 * registered, so each call returns a fresh detached node.
	 */
	private DefaultMutableTreeNode getOrCreateMetricPathNodeSync(final ThornhillMetricPath metricPath)
	{
		DefaultMutableTreeNode metricPathNode;

		if (metricPath == null)
		{
			metricPathNode = getTypedRootSync();
		}
		else
		{
			synchronized (fMetricPathToNodeMap)
			{
				metricPathNode = fMetricPathToNodeMap
						.get(metricPath.getAgentMetricPrefix());
				if (metricPathNode == null)
				{
					metricPathNode = new MetricPathNode(metricPath);
					final ThornhillMetricPath metricPathParent = metricPath
							.getParentMetricPath();
					final DefaultMutableTreeNode metricPathParentNode = getOrCreateMetricPathNodeSync(metricPathParent);
					if (pathShouldBeShownInTree(metricPath))
					{
						sortedInsertNodeIntoSync(fComparator, metricPathNode,
								metricPathParentNode);
						((Map) fMetricPathToNodeMap).put(metricPath.getAgentMetricPrefix(),
								metricPathNode);
					}
				}
			}
		}
		return metricPathNode;
	}

	/**
	 * Package-level lookup that neither creates nodes nor accepts null.
	 */
	DefaultMutableTreeNode getNodeForMetricPath(final ThornhillMetricPath metricPath)
	{
		synchronized (fMetricPathToNodeMap)
		{
			return fMetricPathToNodeMap.get(metricPath
					.getAgentMetricPrefix());
		}
	}

	private DefaultMutableTreeNode getTypedRootSync()
	{
		return (DefaultMutableTreeNode) getRootSync();
	}

	/**
	 * Returns the node of the metric if it is already in the model. Otherwise
	 * starts an asynchronous query for the metric's path and returns null.
	 * 
	 * @param metric
	 */
	public TreeNode fetchMetric(ThornhillMetric metric)
	{
		// Metrics owned by other agents are ignored.
		if (!metric.getOwningThornhillAgent().equals(fAgent))
		{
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
			// The specifiers are built while the map lock is still held, so the node lookup and
			// the walk up the levels see the same map state.
			treeItemSpecifiers = fetchMetricPrefix(metric.getMetric().getMetricPrefix());
		}
		// An OR of the per-level specifiers lets a single query return the children of every level
		// on the way to the metric. The nodes then appear later through fMetricPathsNotification.
		IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(
				treeItemSpecifiers
						.toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()]));

		executeStructureQuery(treeItemsSpecifier, fMetricPathsNotification);
		return null;
	}

	public TreeNode fetchMetricPath(ThornhillMetricPath metricPath)
	{
		if (!metricPath.getOwningThornhillAgent().equals(fAgent))
		{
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
			treeItemSpecifiers = fetchMetricPrefix(metricPath.getMetricPrefix());
		}
		IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(
				treeItemSpecifiers
						.toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()]));

		executeStructureQuery(treeItemsSpecifier, fMetricPathsNotification);
		return null;
	}

	/**
	 * Builds one children query per level, walking up from the deepest segment. For A|B|C (3
	 * segments), i = 2 adds the children of A|B|C, i = 1 adds A|B, and i = 0 adds A. The walk
	 * stops right after adding the first level already in the node map, so that level's children
	 * are still queried. It calls startListening while the map lock is held.
	 */
	private List<IMetricTreeItemSpecifier> fetchMetricPrefix(final MetricPrefix prefix)
	{
		synchronized (fMetricPathToNodeMap)
		{
			startListening();

			List<IMetricTreeItemSpecifier> treeItemSpecifiers = new ArrayList<IMetricTreeItemSpecifier>();

			AgentName agentName = prefix.getAgentName();
			AgentMetricPrefix parentPrefix = prefix.getAgentMetricPrefix();
			// walk up from the deepest segment until a path already in the tree is reached
			for (int i = parentPrefix.getSegmentCount() - 1; i >= 0; i--)
			{
				AgentMetricPrefix path = parentPrefix.getPrefixPathIncludingSegmentN(i);
				MetricPrefix fullPath = MetricPrefix.getMetricPrefix(agentName, path);
				IMetricTreeItemSpecifier treeItemSpecifier = new MatchExactMetricPrefixChildrenSpecifier(
						fullPath, true);
				treeItemSpecifiers.add(treeItemSpecifier);

				TreeNode pathNode = (TreeNode) fMetricPathToNodeMap.get(path);
				if (pathNode != null)
				{
					break;
				}
			}
			return treeItemSpecifiers;
		}
	}

	/**
	 * Each notification given to the server is wrapped with the main post office and registered
	 * with the helper before it is returned.
	 */
	public MetricPathNotification createAndTrackMetricPathNotification(
			final IMetricTreeNotification metricPathsNotification)
	{
		final MetricPathNotification metricPathNotification = new MetricPathNotification(
				fMainPO, metricPathsNotification);
		{
			fTypeViewerHelper.addQueryNotification(metricPathNotification);
		}
		return metricPathNotification;
	}

	/**
	 * Expanding the root does nothing but trigger the one-time load of the agent's top level.
	 */
	private class AgentNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode
	{
		private static final long serialVersionUID = -2455327334336850060L;

		public AgentNode(final ThornhillAgent agent)
		{
			super(agent);
		}

		public void expand(final boolean synchronous)
		{
			startListening();
		}
	}

	/**
	 * Receives query results on non-Swing threads. Each callback first brings the wrapper maps up
	 * to date and then queues the tree edits for the Swing thread.
	 */
	private class MetricPathsNotification implements IMetricTreeNotification
	{
		public MetricPathsNotification()
		{
		}

		public void itemsAdded(final IAgentMetricTreeItem[] changes)
				throws ConnectionException
		{
			// Paths are handled before metrics, and shallow paths before deep ones, so parent
			// wrappers exist when children and metrics look them up.
			TreeItemOrganizer organizer = new TreeItemOrganizer(changes);
			List<ThornhillMetricPath> newPaths = new ArrayList<ThornhillMetricPath>();
			for (int i = 0; i < organizer.fResources.length; i++)
			{
				ThornhillMetricPath path = getOrCreateThornhillMetricPath(organizer.fResources[i]);
				newPaths.add(path);
			}
			if (changes.length > 0)
			{
				notifyResourcesAvailableAsync(newPaths
						.toArray(new ThornhillMetricPath[newPaths.size()]));
			}
			addMetrics(organizer.fMetrics);

			// retry metrics whose parent path was not known yet
			MetricIntrinsics[] orphanedMetrics;
			// Takes a snapshot of the parked metrics and clears the list under its lock; any that
			// still have no parent are parked again by addMetrics.
			synchronized (fParentlessMetrics)
			{
				orphanedMetrics = fParentlessMetrics
						.toArray(new MetricIntrinsics[fParentlessMetrics.size()]);
				fParentlessMetrics.clear();
			}
			if (orphanedMetrics.length > 0)
			{
				Arrays.sort(orphanedMetrics, new MetricComparator());
				addMetrics(orphanedMetrics);
			}
		}

		/**
		 * Wrappers are looked up before removeMetrics and removePaths delete them from the maps.
		 * The tree-node removal is queued ahead of the map-entry removal, so on the Swing thread
		 * the nodes can still be found when they are removed.
		 */
		public void itemsRemoved(final IAgentMetricTreeItem[] changes)
				throws ConnectionException
		{
			TreeItemOrganizer organizer = new TreeItemOrganizer(changes);
			List<ThornhillMetric> metricsList = new ArrayList<ThornhillMetric>();
			for (int i = 0; i < organizer.fMetrics.length; i++)
			{
				ThornhillMetric metric = getThornhillMetric(organizer.fMetrics[i]
						.getMetric());
				if (metric != null)
				{
					metric.noticeIntrinsicsChanged(organizer.fMetrics[i]);
					metricsList.add(metric);
				}
			}
			if (metricsList.isEmpty() == false)
			{
				notifyMetricsUnavailableAsync(metricsList
						.toArray(new ThornhillMetric[metricsList.size()]));
			}
			removeMetrics(organizer.fMetrics);

			List<ThornhillMetricPath> pathsList = new ArrayList<ThornhillMetricPath>();
			for (int i = 0; i < organizer.fResources.length; i++)
			{
				ThornhillMetricPath path = getThornhillMetricPath(organizer.fResources[i]
						.getMetricPrefix());
				if (path != null)
				{
					pathsList.add(path);
				}
			}
			if (pathsList.isEmpty() == false)
			{
				notifyResourcesUnavailableAsync(pathsList
						.toArray(new ThornhillMetricPath[pathsList.size()]));
			}
			removePaths(organizer.fResources);
		}

		/**
		 * Updates the intrinsics of known paths and metrics and then refreshes their nodes. Items
		 * without a wrapper are skipped.
		 */
		public void itemsChanged(final IAgentMetricTreeItem[] changes)
				throws ConnectionException
		{
			TreeItemOrganizer organizer = new TreeItemOrganizer(changes);
			List<ThornhillMetricPath> pathsList = new ArrayList<ThornhillMetricPath>();
			for (int i = 0; i < organizer.fResources.length; i++)
			{
				ThornhillMetricPath path = getThornhillMetricPath(organizer.fResources[i]
						.getMetricPrefix());
				if (path != null)
				{
					path.noticeIntrinsicsChanged(organizer.fResources[i]);
					pathsList.add(path);
				}
			}
			notifyResourcesChangedAsync(pathsList
					.toArray(new ThornhillMetricPath[pathsList.size()]));
			List<ThornhillMetric> metricList = new ArrayList<ThornhillMetric>();
			for (int i = 0; i < organizer.fMetrics.length; i++)
			{
				ThornhillMetric metric = getThornhillMetric(organizer.fMetrics[i]
						.getMetric());
				if (metric != null)
				{
					metric.noticeIntrinsicsChanged(organizer.fMetrics[i]);
					metricList.add(metric);
				}
			}
			notifyMetricsChangedAsync(metricList
					.toArray(new ThornhillMetric[metricList.size()]));
		}

		/**
		 * Empty here; the notification built in startListening overrides it to release its waiting
		 * caller.
		 */
		public void initialMatchesFinished() throws ConnectionException
		{
		}

		public void noticeException(final Exception e) throws ConnectionException
		{
			getModuleFeedback().verbose(e);
		}
	}

	/**
	 * A path node that loads its children on first expansion.
	 */
	private class MetricPathNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode
	{
		private static final long serialVersionUID = 5946418640553173249L;
		volatile boolean fIsExpanded = false;

		public MetricPathNode(final ThornhillMetricPath metricPath)
		{
			super(metricPath);
		}

		public void expand(final boolean synchronous)
		{
			if (fIsExpanded)
			{
				return;
			}
			// The flag is set before the child check, so a node that already had children, for
			// example from a fetch query, will never query later.
			fIsExpanded = true;

			if (getChildCount() > 0)
			{
				return;
			}

			ThornhillMetricPath metricPath = (ThornhillMetricPath) getUserObject();
			MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(
					metricPath.getMetricPrefix(), true);
			executeStructureQuery(specifier, fMetricPathsNotification);
		}
	}

	/**
	 * Refreshes the root only when the event carries previous agent intrinsics; other descriptor
	 * events are ignored.
	 */
	final class AgentEventHandler extends ThornhillAgentEventAdapter
	{
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event)
		{
			if (((ThornhillAgentEvent) event).getPreviousESEAgentIntrinsics() != null)
			{
				notifyAgentChangedAsync();
			}
		}
	}

	/**
	 * Splits a batch into resources and metrics by isMetric, casting each item to the matching
	 * type. Both arrays are sorted shallowest first.
	 */
	private static class TreeItemOrganizer
	{
		final ESEResourceIntrinsics[] fResources;
		final MetricIntrinsics[] fMetrics;

		public TreeItemOrganizer(final IAgentMetricTreeItem[] items)
		{

			List<ESEResourceIntrinsics> resources = new ArrayList<ESEResourceIntrinsics>();
			List<MetricIntrinsics> metrics = new ArrayList<MetricIntrinsics>();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].isMetric())
				{
					metrics.add((MetricIntrinsics) items[i]);
				}
				else
				{
					resources.add((ESEResourceIntrinsics) items[i]);
				}
			}
			fResources = resources
					.toArray(new ESEResourceIntrinsics[resources.size()]);
			fMetrics = metrics.toArray(new MetricIntrinsics[metrics
					.size()]);

			Arrays.sort(fResources, new PathComparator());
			Arrays.sort(fMetrics, new MetricComparator());
		}
	}

	/**
	 * Signals from getParentMetricPath to addMetrics that a metric must be parked until its parent
	 * path wrapper exists.
	 */
	private static class ParentDoesNotExistException extends Exception
	{
		private static final long serialVersionUID = -3224317327309693736L;

		public ParentDoesNotExistException(String s)
		{
			super(s);
		}
	}

	private ThornhillMetricPath getParentMetricPath(final Metric metric)
			throws ParentDoesNotExistException
	{
		// A prefix with 0 segments sits directly under the agent, so its parent path is null
		// rather than missing.
		if (metric.getMetricPrefix().getAgentMetricPrefix().getSegmentCount() == 0)
		{
			return null;
		}

		ThornhillMetricPath parentPath = getThornhillMetricPath(metric.getMetricPrefix());
		if (parentPath == null)
		{
			throw new ParentDoesNotExistException(com.dorratra.introscope.workstation.properties.Messages.getString(
					"AgentTreeModel.PathNotFoundException_Log", metric.getMetricPrefix()));
		}
		return parentPath;
	}

	/**
	 * Fails with ParentDoesNotExistException, before any wrapper is built, when the parent path is
	 * not yet known.
	 */
	private ThornhillMetric createThornhillMetric(final MetricIntrinsics metric)
			throws ParentDoesNotExistException
	{
		ThornhillMetricPath parentPath = getParentMetricPath(metric.getMetric());
		ThornhillMetricInternal internal = new ThornhillMetricInternal(fAgent,
				parentPath, metric);
		return new ThornhillMetric(internal);
	}

	private ThornhillMetricPath getThornhillMetricPath(final MetricPrefix metricPrefix)
	{
		synchronized (fMetricPrefixesToPaths)
		{
			return fMetricPrefixesToPaths.get(metricPrefix);
		}
	}

	private ThornhillMetric getThornhillMetric(final Metric metric)
	{
		synchronized (fMetricsToThornhillMetrics)
		{
			return fMetricsToThornhillMetrics.get(metric);
		}
	}

	/**
	 * Returns the cached wrapper for the prefix or creates one. For A|B|C (3 segments) the parent
	 * is the prefix through segment index 3 - 2 = 1, which is A|B. Single-segment prefixes get a
	 * null parent. A parent missing from the map is asked from the agent. If that also fails, it
	 * is traced and the new path keeps a null parent.
	 */
	private ThornhillMetricPath getOrCreateThornhillMetricPath(final ESEResourceIntrinsics intrinsics)
	{
		MetricPrefix metricPrefix = intrinsics.getMetricPrefix();
		synchronized (fMetricPrefixesToPaths)
		{
			ThornhillMetricPath path = getThornhillMetricPath(metricPrefix);
			if (path == null)
			{
				ThornhillMetricPath parent = null;
				if (metricPrefix.getAgentMetricPrefix().getSegmentCount() > 1)
				{
					AgentMetricPrefix agentMetricPrefix = metricPrefix
							.getAgentMetricPrefix();
					MetricPrefix parentPath = MetricPrefix.getMetricPrefix(metricPrefix
							.getAgentName(), agentMetricPrefix
							.getPrefixPathIncludingSegmentN(agentMetricPrefix
									.getSegmentCount() - 2));
					parent = getThornhillMetricPath(parentPath);
					if (parentPath == null)
					{
						Assertion.wilyFail();
					}

					if (parent == null) // parent not known locally; ask the agent for it
					{
						try
						{
							AgentMetricPrefix agent = parentPath.getAgentMetricPrefix();
							parent = fAgent
									.findThornhillMetricPathFromAgentMetricPrefix(agent);
						}
						catch (MetricPathNotFoundException mpe)
						{
							getModuleFeedback().trace(mpe.getLocalizedMessage());
						}
					}
				}
				ThornhillMetricPathInternal item = new ThornhillMetricPathInternal(
						fAgent, parent, intrinsics.getMetricPrefix(), intrinsics);
				path = new ThornhillMetricPath(item);
				fMetricPrefixesToPaths.put(intrinsics.getMetricPrefix(), path);
			}
			return path;
		}
	}

	/**
	 * Builds wrappers under the map lock and replaces any earlier wrapper for the same Metric.
	 * Metrics whose parent is unknown are parked in fParentlessMetrics. Only the created wrappers
	 * are queued for insertion into the tree.
	 */
	public void addMetrics(final MetricIntrinsics[] metrics) throws ConnectionException
	{
		List<ThornhillMetric> metricList = new ArrayList<ThornhillMetric>();
		synchronized (fMetricsToThornhillMetrics)
		{
			for (int i = 0; i < metrics.length; i++)
			{
				try
				{
					ThornhillMetric metric = createThornhillMetric(metrics[i]);
					fMetricsToThornhillMetrics.put(metrics[i].getMetric(), metric);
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
		addMetricsIfNewAsync(metricList
				.toArray(new ThornhillMetric[metricList.size()]));
	}

	/**
	 * Only metrics that had a wrapper are queued to have their node-map entries dropped.
	 */
	public void removeMetrics(final MetricIntrinsics[] metrics) throws ConnectionException
	{
		List<ThornhillMetric> metricsList = new ArrayList<ThornhillMetric>();
		synchronized (fMetricsToThornhillMetrics)
		{
			for (int i = 0; i < metrics.length; i++)
			{
				ThornhillMetric metric = fMetricsToThornhillMetrics
						.remove(metrics[i].getMetric());
				if (metric != null)
				{
					metricsList.add(metric);
				}
			}
		}
		removeMetricsAsync(metricsList
				.toArray(new ThornhillMetric[metricsList.size()]));
	}

	/**
	 * Only paths that had a wrapper are queued to have their node-map entries dropped.
	 */
	public void removePaths(final ESEResourceIntrinsics[] paths) throws ConnectionException
	{
		List<ThornhillMetricPath> pathsList = new ArrayList<ThornhillMetricPath>();
		synchronized (fMetricPrefixesToPaths)
		{
			for (int i = 0; i < paths.length; i++)
			{
				ThornhillMetricPath path = fMetricPrefixesToPaths
						.remove(paths[i]
								.getMetricPrefix());
				if (path != null)
				{
					pathsList.add(path);
				}
			}
		}
		removePathsAsync(pathsList
				.toArray(new ThornhillMetricPath[pathsList.size()]));
	}
}
