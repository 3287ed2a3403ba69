/*
 * Gathers metric prefixes from the permitted nodes and edges of the viewer's displayed map and
 * turns them into queries through MetricDataQueryBuilder. Those queries go to two executors: one
 * for regular agent metrics and one for the CE business-service metrics. Results come back through
 * setMetricData and setCEMetricData, which merge them into two caches and ask the viewer to
 * refresh. startMetricDataQuery also subscribes one alert listener per map vertex and edge. Alert
 * callbacks are moved onto the Swing event thread and written into node and edge attributes under
 * the viewer's lock, followed by a repaint. tearDown cancels the listeners and stops both
 * executors.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Belongs to a single AAppMapTypeViewer, whose canvas, lock, helper and alert manager it reads on
 * every query and alert update.
 */
public class MetricDataManager {

	private MetricDataQueryExecutor fDataQueryExecutor;
	private CEMetricDataQueryExecutor fCEDataQueryExecutor;
	/**
	 * Rebuilt on each startMetricDataQuery call from freshly collected prefix sets; it stays null
	 * until the first call.
	 */
	private MetricDataQueryBuilder fDataQueryBuilder;

	private final AAppMapTypeViewer fTypeViewer;
	private TypeViewerHelper fHelper;

	/**
	 * Keyed by metric prefix. putAll replaces the whole set stored under a prefix rather than
	 * merging into it. The getters return these live maps, so readers should lock on the map as
	 * the setters do.
	 */
	private Map<MetricPrefix, HashSet<MetricData>> fMetricDataCache;
	private Map<MetricPrefix, HashSet<MetricData>> fCEMetricDataCache;
	
	private static final String kEMUnreachable = "kEMUnreachable";
	/**
	 * Used as the fixed head of resource alert paths; getResourceAlertStatusMetricPrefixForVertex
	 * swaps it in for the first segment of an application vertex path.
	 */
	private static final String kFrontendResourceAlertPath = "SuperDomain|Custom Metric Host (Virtual)" +
			"|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)|Alerts|Triage Map Configurations|By Frontend";
	private String fEMHost;
	/**
	 * Assigned only by initTessAgentInfo, which runs only when the selected item is a business
	 * transaction or business process.
	 */
	private String fCEMetricPath;
	private String fTESSAgentName;

	/**
	 * Holds one listener per map entity, keyed by the vertex or BlamePointEdge object. Repeated
	 * subscribeToAlerts calls reuse an existing listener instead of creating another;
	 * tearDownActiveAlertListeners empties the map.
	 */
	private Map<Object, ATriageMapAlertStateListener> fActiveAlertListeners;

	public MetricDataManager(AAppMapTypeViewer typeViewer) {
		fTypeViewer = typeViewer;
		fHelper = typeViewer.getHelper();
		fDataQueryExecutor = new MetricDataQueryExecutor(typeViewer.getHelper());
		fCEDataQueryExecutor = new CEMetricDataQueryExecutor(typeViewer.getHelper());
		fActiveAlertListeners = new HashMap<Object, ATriageMapAlertStateListener>();
		fMetricDataCache = new HashMap<MetricPrefix, HashSet<MetricData>>();
		fCEMetricDataCache = new HashMap<MetricPrefix, HashSet<MetricData>>();
		startAlertNotification();
		IConsoleService consoleService = MessageServiceFactory.getServiceSafe(
	                fTypeViewer.getUserInterfaceServices().getMainPO(),
	                IConsoleService.class
	        );
		// The EM host name is fetched once. A ConnectionException stores the kEMUnreachable marker
		// instead of leaving the constructor by exception.
		try {
			fEMHost = consoleService.getFullyQualifiedEMHostName();
		} catch (ConnectionException e) {
			fEMHost = kEMUnreachable;
		}
	}
	
	/**
	 * Example: with agent domain "Dom" and process "Orders", the agent name becomes
	 * "Dom|(.*)|CEM|TESS Agent|Business Service" and the CE path becomes that plus
	 * "|Orders|Business Transactions". The "(.*)" segment is kept as a pattern matching any host.
	 */
	private void initTessAgentInfo(ThornhillBusinessMetricPath businessMetricPath) {
		fTESSAgentName = businessMetricPath.getAgentName().getDomain() + "|(.*)|" + 
				"CEM" + "|"+ "TESS Agent" + "|" + "Business Service";
		fCEMetricPath = fTESSAgentName + "|" + businessMetricPath.getBusinessProcessName() + "|" + 
				"Business Transactions";
	}
	
	public void setMetricData(Map<MetricPrefix, HashSet<MetricData>> metricData) {
		// The viewer update runs while this cache's monitor is held, so anything the viewer does
		// in updateMetricData runs under the same lock.
		synchronized (fMetricDataCache) {
			fMetricDataCache.putAll(metricData);
			fTypeViewer.updateMetricData();
		}
	}

	public void setCEMetricData(Map<MetricPrefix, HashSet<MetricData>> metricData) {
		synchronized (fCEMetricDataCache) {
			fCEMetricDataCache.putAll(metricData);
			fTypeViewer.updateCEMetricData();
		}
	}

	public Map<MetricPrefix, HashSet<MetricData>> getMetricDataCache() {
		return fMetricDataCache;
	}

	public Map<MetricPrefix, HashSet<MetricData>> getCEMetricDataCache() {
		return fCEMetricDataCache;
	}

	public MetricDataQueryExecutor getDataQueryExecutor() {
		return fDataQueryExecutor;
	}

	public CEMetricDataQueryExecutor getCEDataQueryExecutor() {
		return fCEDataQueryExecutor;
	}	

	/**
	 * Order matters here. The TESS info must be set before buildCEMetricPrefixSet, because
	 * getTESSMetricPrefixForVertex reads fCEMetricPath. Data queries are sent only when metrics
	 * are enabled, but the metric tree queries and the alert subscriptions always run.
	 */
	public void startMetricDataQuery() {
		IThornhillItem selectedItem = fTypeViewer.getSelectedItem();
		if (selectedItem instanceof ThornhillBusinessTransaction || selectedItem instanceof ThornhillBusinessProcess) {
			// Both accepted item types are handled through their shared
			// ThornhillBusinessMetricPath view.
			initTessAgentInfo((ThornhillBusinessMetricPath) selectedItem);
		}
		// Each builder takes the viewer lock separately, so the graph may change between these
		// three scans.
		Set<MetricPrefix> prefixes = buildMetricPrefixSet();
		Set<MetricPrefix> cePrefixes = buildCEMetricPrefixSet();
		Set<MetricPrefix> resourcePrefixes = buildResourceMetricPrefixSet();
		fDataQueryBuilder = new MetricDataQueryBuilder(fTypeViewer.getBusinessAgentName(), prefixes, 
				cePrefixes, resourcePrefixes, fTypeViewer.getHistoricalRange(), fHelper);

		if (fTypeViewer.isMetricEnabled()) {
			MetricDataQuery query = fDataQueryBuilder.prepareMetricDataQuery();
			MetricDataReceiver dataReceiver = new MetricDataReceiver(fHelper, this, query);
			fDataQueryExecutor.fetchMetricDataAsync(query, dataReceiver);

			MetricDataQuery externalQuery = fDataQueryBuilder.prepareExternalMetricDataQuery();
			ExternalMetricDataReceiver externalDataReceiver = new ExternalMetricDataReceiver(fHelper, this, externalQuery);
			fCEDataQueryExecutor.fetchMetricDataAsync(externalQuery, externalDataReceiver);
		}

		MapMetricPathsNotification mapMetricPathsNotification = new MapMetricPathsNotification();
		IMetricTreeItemSpecifier specifier = fDataQueryBuilder.constructMetricTreeItemSpecifier();

		MapMetricPathsNotification ceMetricPathsNotification = new MapMetricPathsNotification();
		IMetricTreeItemSpecifier ceSpecifier = fDataQueryBuilder.constructCEMetricTreeItemSpecifier();

		// If the regular tree query throws, the CE tree query is not sent; the failure is reported
		// through feedback only.
		try {
			fDataQueryExecutor.executeMetricTreeQuery(specifier, mapMetricPathsNotification);
			fCEDataQueryExecutor.executeCEMetricTreeQuery(ceSpecifier, ceMetricPathsNotification);
		} catch (Exception e) {
			// report and continue; the exception is not rethrown
			fHelper.getFeedback().error(e.getMessage());
			fHelper.getFeedback().debug(e);
		}

		// Runs even after a failed tree query, so alert colouring does not depend on the tree
		// notifications.
		subscribeToAlerts();
	}


	/**
	 * A node adds its prefix when its user object is an ApplicationVertex or
	 * BusinessTransactionVertex and its IsPermitted attribute is true; a missing attribute counts
	 * as not permitted. A BlamePointEdge adds its prefix under the same permission rule. A blank
	 * prefix from an empty or unparseable path is still added, and the set collapses duplicates.
	 */
	protected Set<MetricPrefix> buildMetricPrefixSet() {
		Set<MetricPrefix> resultset = new HashSet<MetricPrefix>();

		synchronized (fTypeViewer.getLock()) {
			TSEGraphManager graphManager = fTypeViewer.getCanvas().getGraphManager();

			List tsNodeList = graphManager.getMainDisplayGraph().nodes();
			for (Object node : tsNodeList) {
				TSENode tsNode = (TSENode) node;
				
				if (tsNode.getUserObject() instanceof ApplicationVertex && 
						tsNode.getAttributeValue("IsPermitted") != null &&
						(Boolean)tsNode.getAttributeValue("IsPermitted")) {
					resultset.add(getMetricPrefixForVertex(
							(ABlamePointVertex)tsNode.getUserObject()));
				}
				
				if (tsNode.getUserObject() instanceof BusinessTransactionVertex && 
						tsNode.getAttributeValue("IsPermitted") != null &&
						(Boolean)tsNode.getAttributeValue("IsPermitted")) {
					resultset.add(getMetricPrefixForVertex(
							(ABlamePointVertex)tsNode.getUserObject()));
				}
			}

			List tsEdgeList = graphManager.getMainDisplayGraph().edges();
			for (Object edge : tsEdgeList) {
				TSEEdge tsEdge = (TSEEdge) edge;
				// This if has no braces, so the permission check below is its only body and
				// applies only to BlamePointEdge user objects.
				if(tsEdge.getUserObject() instanceof BlamePointEdge)
				if(!(tsEdge.getAttributeValue("IsPermitted") == null) &&
						(Boolean)tsEdge.getAttributeValue("IsPermitted")) {
					BlamePointEdge  blamePointEdge = (BlamePointEdge )tsEdge.getUserObject();
					// Push aggregatedMetricPath into MetricPrefix
					if (blamePointEdge != null) {
						MetricPrefix metricPrefixForEdge = getMetricPrefixForEdge(blamePointEdge);
						// getMetricPrefixForEdge returns null when the edge has no aggregated
						// path; such edges add nothing.
						if (metricPrefixForEdge != null) {
								resultset.add(metricPrefixForEdge);
						}
					}
				}
			}
			return resultset;
		}

	}
	
	/**
	 * Only permitted business transaction nodes count here, each mapped to its TESS
	 * business-service path rather than its map path.
	 */
	protected Set<MetricPrefix> buildCEMetricPrefixSet() {
		Set<MetricPrefix> resultset = new HashSet<MetricPrefix>();

		synchronized (fTypeViewer.getLock()) {
			TSEGraphManager graphManager = fTypeViewer.getCanvas().getGraphManager();
			
			List tsNodeList = graphManager.getMainDisplayGraph().nodes();
			for (Object node : tsNodeList) {
				TSENode tsNode = (TSENode) node;
				Object userObject = tsNode.getUserObject();
				if(userObject instanceof BusinessTransactionVertex && 
						tsNode.getAttributeValue("IsPermitted") != null &&
						(Boolean)tsNode.getAttributeValue("IsPermitted")) {
					resultset.add(getTESSMetricPrefixForVertex((BusinessTransactionVertex)userObject));
				}
			}
			return resultset;
		}
	}
	
	/**
	 * Only permitted application nodes count here, each mapped under kFrontendResourceAlertPath
	 * for resource alert status.
	 */
	protected Set<MetricPrefix> buildResourceMetricPrefixSet() {
		Set<MetricPrefix> resultset = new HashSet<MetricPrefix>();

		synchronized (fTypeViewer.getLock()) {
			TSEGraphManager graphManager = fTypeViewer.getCanvas().getGraphManager();
			
			List tsNodeList = graphManager.getMainDisplayGraph().nodes();
			for (Object node : tsNodeList) {
				TSENode tsNode = (TSENode) node;
				Object userObject = tsNode.getUserObject();
				if(userObject instanceof ApplicationVertex && 
						tsNode.getAttributeValue("IsPermitted") != null &&
						(Boolean)tsNode.getAttributeValue("IsPermitted")) {
					resultset.add(getResourceAlertStatusMetricPrefixForVertex((ApplicationVertex)userObject));
				}
			}
			return resultset;
		}
	}
	
	/**
	 * Reads the aggregated health path instead of the metric path. A trailing "(.*)" is cut (four
	 * characters) and every backslash is removed. For example, "Apps|Or\.ders(.*)" becomes
	 * "Apps|Or.ders". An empty path returns a blank MetricPrefix without parsing. A parse failure
	 * is reported and also returns the blank prefix.
	 */
	public MetricPrefix getHealthMetricPrefixForVertex (ApplicationVertex vertex){
		String pathString = "";
		if (vertex instanceof ApplicationVertex) {
			pathString = vertex.getAggregatedHealthMetricPath().toString();
		}

		if (pathString.endsWith("(.*)")) {
			pathString = pathString.substring(0, pathString.length() - 4);
		}
		pathString = pathString.replaceAll("\\\\", "");
		MetricPrefix prefix = new MetricPrefix();
		if (!pathString.equals("")) {
			try {
				prefix = MetricPrefix.getMetricPrefix(fTypeViewer.getBusinessAgentName(),
						AgentMetricPrefix.getAgentMetricPrefix(pathString));
			} catch (com.dorratra.introscope.spec.metric.BadlyFormedNameException e) {
				fHelper
						.getFeedback()
						.error(
								Messages.getString(
										"MetricDataManager_ErrorConvertingPath",
										fTypeViewer.getBusinessAgentName()
												.toString(), pathString));
				fHelper.getFeedback().error(e.getMessage());
				
				fHelper.getFeedback().debug(e);
			}
		}

		return prefix;
}

	/**
	 * Uses the third pipe segment as the transaction name and appends it to fCEMetricPath. For
	 * example, "By Business Service|Orders|Checkout" gives "<CE path>|Checkout". A path with fewer
	 * than three segments throws on the index; the exception is caught and the stripped path is
	 * parsed unchanged. The result is parsed as a full path, with no business agent name in front.
	 */
	public MetricPrefix getTESSMetricPrefixForVertex(BusinessTransactionVertex vertex) {
		String pathString = vertex.getAggregatedMetricPath().toString();

		if (pathString.endsWith("(.*)")) {
			pathString = pathString.substring(0, pathString.length() - 4);
		}
		pathString = pathString.replaceAll("\\\\", "");
		
		try {
			String transactionName = null;
			// The argument is a regex, so the pipe is escaped; an unescaped "|" would split
			// between every character.
			transactionName = pathString.split("\\|")[2];
			pathString = fCEMetricPath + "|" + transactionName;
		} catch (Exception e) {
			
		}
		
		MetricPrefix prefix = new MetricPrefix();
		if (!pathString.equals("")) {
			try {
				prefix = MetricPrefix
						.getMetricPrefix(pathString);
			} catch (com.dorratra.introscope.spec.metric.BadlyFormedNameException e) {
				fHelper
						.getFeedback()
						.error(
								Messages.getString(
										"MetricDataManager_ErrorConvertingPath",
										fTypeViewer.getBusinessAgentName()
												.toString(), pathString));
				fHelper.getFeedback().error(e.getMessage());
				
				fHelper.getFeedback().debug(e);
			}
		}

		return prefix;
	}	
	
	/**
	 * Only application and business transaction vertices have a path here. Any other vertex type
	 * leaves the path empty and gets a blank MetricPrefix.
	 */
	public MetricPrefix getMetricPrefixForVertex (ABlamePointVertex vertex){
		String pathString = "";
		if (vertex instanceof ApplicationVertex) {
			pathString = ((ApplicationVertex)vertex).getAggregatedMetricPath().toString();
		} else if (vertex instanceof BusinessTransactionVertex){
			pathString = ((BusinessTransactionVertex)vertex).getAggregatedMetricPath().toString();
		}

		if (pathString.endsWith("(.*)")) {
			pathString = pathString.substring(0, pathString.length() - 4);
		}
		pathString = pathString.replaceAll("\\\\", "");
		MetricPrefix prefix = new MetricPrefix();
		if (!pathString.equals("")) {
			try {
				// The cleaned path is treated as relative to the viewer's business agent, and the
				// two are joined into one prefix.
				prefix = MetricPrefix.getMetricPrefix(fTypeViewer.getBusinessAgentName(),
						AgentMetricPrefix.getAgentMetricPrefix(pathString));
			} catch (com.dorratra.introscope.spec.metric.BadlyFormedNameException e) {
				fHelper
						.getFeedback()
						.error(
								Messages.getString(
										"MetricDataManager_ErrorConvertingPath",
										fTypeViewer.getBusinessAgentName()
												.toString(), pathString));
				fHelper.getFeedback().error(e.getMessage());
				
				fHelper.getFeedback().debug(e);
			}
		}

		return prefix;
	}

	/**
	 * Drops the first segment, up to and including the first pipe, and puts
	 * kFrontendResourceAlertPath in its place. For example, "Frontends|Apps|Orders" becomes
	 * "<resource path>|Apps|Orders". A path with no pipe gives indexOf -1, so the substring starts
	 * at 0 and the whole path is kept. Any exception is caught here, and the error message shows
	 * the rewritten path.
	 */
	public MetricPrefix getResourceAlertStatusMetricPrefixForVertex (ABlamePointVertex vertex){
		String pathString = "";
		if (vertex instanceof ApplicationVertex) {
			pathString = ((ApplicationVertex)vertex).getAggregatedMetricPath().toString();
		}

		if (pathString.endsWith("(.*)")) {
			pathString = pathString.substring(0, pathString.length() - 4);
		}
		pathString = pathString.replaceAll("\\\\", "");
		MetricPrefix prefix = new MetricPrefix();
		if (!pathString.equals("")) {
			try {
				pathString = kFrontendResourceAlertPath + "|" + pathString.substring(pathString.indexOf('|') + 1, pathString.length());
				prefix = MetricPrefix.getMetricPrefix(pathString);
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages.getString(
										"MetricDataManager_ErrorConvertingPath",
										fTypeViewer.getBusinessAgentName()
												.toString(), pathString));
				fHelper.getFeedback().error(e.getMessage());
				
				fHelper.getFeedback().debug(e);
			}
		}

		return prefix;
	}


	
	
	/**
	 * Returns null when the edge has no aggregated path, and a blank prefix when the cleaned path
	 * is empty or fails to parse. Unlike the vertex helpers, it removes "(.*)" wherever it
	 * appears, not only at the end.
	 */
	public MetricPrefix getMetricPrefixForEdge (BlamePointEdge edge){
		MetricPrefix prefix = null;
		String pathString = "";
		IMetricPath aggregatedMetricPath = edge.getAggregatedMetricPath();
		
		if (aggregatedMetricPath != null) {
			prefix = new MetricPrefix();

			pathString = aggregatedMetricPath.toString();
			if (pathString.contains("(.*)")) {
				pathString = pathString.replaceAll("\\(\\.\\*\\)", "");
			}
			pathString = pathString.replaceAll("\\\\", "");

			if (!pathString.equals("")) {
				try {
					prefix = MetricPrefix
							.getMetricPrefix(fTypeViewer.getBusinessAgentName(),
									AgentMetricPrefix
											.getAgentMetricPrefix(pathString));
				} catch (com.dorratra.introscope.spec.metric.BadlyFormedNameException e) {
					fHelper
							.getFeedback()
							.error(
									Messages
											.getString(
													"MetricDataManager_ErrorConvertingPath",
													fTypeViewer
															.getBusinessAgentName()
															.toString(),
													pathString));
					fHelper.getFeedback().error(e.getMessage());
					
					fHelper.getFeedback().debug(e);
				}
			}
		}
		return prefix;
	}

	/**
	 * Listeners are torn down before the executors stop.
	 */
	public void tearDown() {
		tearDownActiveAlertListeners();

		fDataQueryExecutor.tearDown();
		fCEDataQueryExecutor.tearDown();
	}

	/**
	 * An interrupt while handing work to the helper is reported, not rethrown, so notification
	 * callbacks never fail because of it.
	 */
	private void executeRunnableAsync(Runnable runnable) {
		try {
			fHelper.executeAsync(runnable);
		} catch (InterruptedException e) {
			fHelper.getFeedback().error(e);
		}
	}

	/**
	 * Passed to both tree queries. It only writes debug messages through the helper's async path,
	 * and the tree items it receives are never stored. Exceptions are reported synchronously on
	 * the calling thread.
	 */
	private class MapMetricPathsNotification implements IMetricTreeNotification {

		MapMetricPathsNotification() {
		}

		public void initialMatchesFinished() throws ConnectionException {
			// ignored
		}

		public void itemsAdded(final IAgentMetricTreeItem[] items)
				throws ConnectionException {
			executeRunnableAsync(new Runnable() {
				public void run() {
					fHelper.getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsAddedCalled"));
				}
			});
		}

		public void itemsChanged(final IAgentMetricTreeItem[] items)
				throws ConnectionException {
			executeRunnableAsync(new Runnable() {
				public void run() {
					fHelper.getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsChangedCalled"));
				}
			});
		}

		public void itemsRemoved(IAgentMetricTreeItem[] items)
				throws ConnectionException {
			executeRunnableAsync(new Runnable() {
				public void run() {
					fHelper.getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsRemovedCalled"));
				}
			});
		}

		public void noticeException(Exception e) throws ConnectionException {
			fHelper.getFeedback().error(e);
		}

	}

	public void startAlertNotification() {
		
	}

	/**
	 * Every node's user object must be an ABlamePointVertex or null, because of the cast below;
	 * null ones are skipped. Each new listener calls alertStateChanged once for every key in the
	 * map it receives, and passes the whole map each time. Business transaction vertices subscribe
	 * by their TESS prefix and, when present, by their BTCPath attribute; every other vertex
	 * subscribes as itself.
	 */
	private void subscribeToAlerts() {
		TSDGraph graph = fTypeViewer.getCanvas().getGraphManager()
				.getMainDisplayGraph();
		List<TSENode> nodes = graph.nodes();
		List<TSEEdge> edges = graph.edges();

		for (TSENode node : nodes) {
			ABlamePointVertex vertex = (ABlamePointVertex) node.getUserObject();
			if (vertex != null ) {
				ATriageMapAlertStateListener stateListener = fActiveAlertListeners
						.get(vertex);
				if (stateListener == null) {
					stateListener = new ATriageMapAlertStateListener() {

						public void alertStateChanged(
								Map<MapEntityAlertTimeRange, Integer> alertState) {
							for (MapEntityAlertTimeRange entityRange : alertState
									.keySet()) {
								entityRange.getMetricPrefix();
								MetricDataManager.this.alertStateChanged(alertState);
							}
						}
					};
					// Stored before subscribing, so a later subscribe call for the same entity
					// reuses this listener even if this subscription throws.
					fActiveAlertListeners.put(vertex,stateListener);
				}

				TriageMapAlertManager triageMapAlertManager = fTypeViewer.getTriageMapAlertManager();


				try {
					if (vertex instanceof BusinessTransactionVertex){
						MetricPrefix tessMetricPrefix = 
							getTESSMetricPrefixForVertex((BusinessTransactionVertex)vertex);
					triageMapAlertManager.subscribeTriageMapAlert(
							tessMetricPrefix.getAgentMetricPrefix(), fTypeViewer
									.getHistoricalRange(), stateListener);
					
					// A bad BTCPath throws BadlyFormedNameException. The catch below only logs it
					// at debug level and moves on to the next node.
					MetricPrefix btcPath = (MetricPrefix)node.getAttributeValue("BTCPath");
					
					if (btcPath != null) {
						MetricPrefix btcPrefix = MetricPrefix.getMetricPrefix(btcPath);
						
						triageMapAlertManager.subscribeTriageMapAlert(
								btcPrefix.getAgentMetricPrefix(), fTypeViewer
										.getHistoricalRange(), stateListener);
					}
					} else {
					triageMapAlertManager.subscribeTriageMapAlert(vertex, fTypeViewer
							.getHistoricalRange(), stateListener);
					} 
				} catch (BadlyFormedNameException e) {
					fTypeViewer.getModuleFeedbackChannel().debug(e);
				}
			}
		}

		for (TSEEdge tsEdge : edges) {
			// the detailed perspective's edges carry logical edges (as in buildMetricPrefixSet): no alerts of their own
			BlamePointEdge  edge = tsEdge.getUserObject() instanceof BlamePointEdge ? (BlamePointEdge )tsEdge.getUserObject() : null;
			if (edge != null) {
				// Edge listeners follow the same reuse rule as vertex listeners, keyed by the
				// BlamePointEdge object.
				ATriageMapAlertStateListener stateListener = fActiveAlertListeners
						.get(edge);
				if (stateListener == null) {
					stateListener = new ATriageMapAlertStateListener() {

						public void alertStateChanged(
								Map<MapEntityAlertTimeRange, Integer> alertState) {
							for (MapEntityAlertTimeRange entityRange : alertState
									.keySet()) {
								entityRange.getMetricPrefix();
								MetricDataManager.this.alertStateChanged(alertState);
							}
						}
					};
					fActiveAlertListeners.put(edge,stateListener);
				}

				TriageMapAlertManager triageMapAlertManager = fTypeViewer.getTriageMapAlertManager();

				try {
					triageMapAlertManager.subscribeTriageMapAlert(edge, fTypeViewer
							.getHistoricalRange(), stateListener);
				} catch (BadlyFormedNameException e) {
					fTypeViewer.getModuleFeedbackChannel().debug(e);
				}
			}
		}
	}

	/**
	 * Each listener is torn down before the map is cleared, so the next subscribeToAlerts builds
	 * fresh listeners.
	 */
	public void tearDownActiveAlertListeners() {
		// Unsubscribe from active alert listeners
		for (Object key : fActiveAlertListeners.keySet()) {
			ATriageMapAlertStateListener listener = fActiveAlertListeners
					.get(key);
			listener.tearDown();
		}
		fActiveAlertListeners.clear();
	}

	/**
	 * Called from listener threads. The update is deferred to the Swing event thread, which
	 * receives the same map reference.
	 */
	public void alertStateChanged(
			final Map<MapEntityAlertTimeRange, Integer> alertStatusMap) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				applyAlertStateChanges(alertStatusMap);
			}
		});
	}

	/**
	 * Does nothing when the viewer disallows alerts. It makes two passes over the map. The first
	 * looks up nodes by a possibly rewritten path. The second looks up edges by the raw path.
	 * Because edges are applied last, a backend target node takes the edge's level even if the
	 * node pass set a different one.
	 */
	public void applyAlertStateChanges(
			final Map<MapEntityAlertTimeRange, Integer> alertStatusMap) {
		if (!fTypeViewer.isAlertsAllowed())
			return;
		
		synchronized (fTypeViewer.getLock()) {

			HashMap<String, TSENode> alertableMetricPathToNodeMap = fTypeViewer
					.getAlertableMetricPathToNodeMap();

			for (MapEntityAlertTimeRange statusKey : alertStatusMap.keySet()) {
				boolean isCEIndicatingStatus = false;
				Integer status = alertStatusMap.get(statusKey);
				String metricPrefix = statusKey.getMetricPrefix().getPathURL();
				if (metricPrefix.startsWith("By Business Service")){ // four-part paths are reduced by their last segment
					String[] prefixTokens = metricPrefix.split("\\|");
					// Example: "By Business Service|Orders|Checkout|X" has four tokens and is cut
					// to "By Business Service|Orders|Checkout". Paths with any other number of
					// tokens are looked up unchanged.
					if (prefixTokens.length == 4){
						metricPrefix = metricPrefix.substring(0,metricPrefix.lastIndexOf('|')) ;
					}
				} else if (metricPrefix.startsWith("Business Service")){ // CE alert, rewritten to the "By Business Service" path
					String[] prefixTokens = metricPrefix.split("\\|");
					// This branch expects at least four segments. For example, "Business
					// Service|Orders|Business Transactions|Checkout" becomes "By Business
					// Service|Orders|Checkout", and the level is written to CEAlertLevel instead
					// of AlertLevel.
					metricPrefix = "By Business Service|" + prefixTokens[1] + "|" + prefixTokens[3];
					isCEIndicatingStatus = true;
				}
				TSENode tsNode = alertableMetricPathToNodeMap.get(metricPrefix);
				if (tsNode != null) {
					if (isCEIndicatingStatus)
						tsNode.setAttribute("CEAlertLevel", status);
					else
						tsNode.setAttribute("AlertLevel", status);
					Boolean isPlaceHolder = (Boolean)tsNode.getAttributeValue("ISPlaceHolder");
					// Placeholder nodes are resized to 12x12 once they carry an alert, so they
					// become visible.
					if (isPlaceHolder != null && isPlaceHolder)
						tsNode.setSize(12,12);
					tsNode.setAttribute("Alerted", true);
				}
			}

			HashMap<String, TSEEdge> alertableMetricPathToEdgeMap = fTypeViewer
					.getAlertableMetricPathToEdgeMap();

			for (MapEntityAlertTimeRange statusKey : alertStatusMap.keySet()) {
				Integer status = alertStatusMap.get(statusKey);
				String metricPrefix = statusKey.getMetricPrefix().getPathURL();
				TSEEdge tsEdge = alertableMetricPathToEdgeMap.get(metricPrefix);
					if (tsEdge != null) {
						// Edges are marked not Alerted, unlike nodes, and their level only decides
						// the colour. The mapping is: 0 gives gray; 1 gives green and disables the
						// alert path; 2 gives yellow and 3 gives red, both enabling it; negative
						// values give green and disable it; values above 3 give white.
						tsEdge.setAttribute("Alerted", false);
						tsEdge.setAttribute("AlertLevel", status);
						// Setting "IsAlertPathEnabled" to 'false' if status is <= 1
						if (status.intValue() == 0) {
							tsEdge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGrayOutColor);
						} else if (status.intValue() == 1) {
							tsEdge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGreenAlertColor);
							tsEdge.setAttribute("IsAlertPathEnabled", false);
						} else if (status.intValue() == 2) {
							tsEdge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kYellowAlertColor);
							tsEdge.setAttribute("IsAlertPathEnabled", true);
						} else if (status.intValue() == 3) {
							tsEdge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kRedAlertColor);
							tsEdge.setAttribute("IsAlertPathEnabled", true);
						} else if (status.intValue() <= 0) {
							tsEdge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGreenAlertColor);
							tsEdge.setAttribute("IsAlertPathEnabled", false);
						} else {
							tsEdge.setAttribute("AlertColor", TSEColor.white);
						}
						// The edge's level also goes to its target connector, and to its target
						// node when that node is a backend family or backend client vertex.
						TSConnector targetConnector = tsEdge.getTargetConnector();
						if (targetConnector != null)
							targetConnector.setAttribute("AlertLevel", status);

						TSENode targetNode = (TSENode) tsEdge.getTargetNode();
						if (targetNode != null) {
							if (targetNode.getUserObject() instanceof IBackendFamilyVertex
									|| targetNode.getUserObject() instanceof BackendClientVertex
							) {
								targetNode.setAttribute("AlertLevel", status);
							}
						}

				}
			}

			// Refresh the graph to update the alerts
			fTypeViewer.getCanvas().drawGraph();
			// Both the redraw and the repaint run while the viewer lock is still held, so no graph
			// change can come between the attribute updates and the redraw.
			fTypeViewer.getCanvas().fastRepaint();

		}// end synchronization block

	}


}
