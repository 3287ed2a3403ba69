/*
 * Computes alert levels for the frontends, backends, agents and hosts drawn on a location map and
 * paints them onto the diagram. Callers register each frontend or backend under its metric prefix.
 * startMetricDataQuery then rebuilds the prefix-to-diagram mapping and launches an asynchronous
 * metric data query plus a metric tree query, and changes reported by the tree query restart the
 * whole cycle. Returned data reaches setMetricData, which routes each metric to a per-entity
 * calculator holding one per-metric calculator. Each per-metric calculator takes its thresholds
 * from an alert configuration listener and turns a value into 1, 2, 3, or Integer.MAX_VALUE when
 * no threshold is set. Levels are then written as node and edge attributes under the map panel's
 * lock on the Swing event thread, with Integer.MAX_VALUE meaning no status throughout.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alertdata;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityDefaults;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityType;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostName;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class LocationAlertManager
{
	/**
	 * Created once in the constructor and reused by every restart of the query; tearDown is the
	 * only place it is stopped.
	 */
	private MetricDataQueryExecutor                  fDataQueryExecutor;
	/**
	 * Replaced on every startMetricDataQuery with the prefixes registered at that moment, so a
	 * prefix added afterwards is not queried until the next start.
	 */
	private MetricDataQueryBuilder                   fDataQueryBuilder;
	private LocMapController                         fController;
	/**
	 * Registry of alert configuration listeners. Every MetricAlertCalculator registers one here
	 * when it is created and removes it again in its own tearDown.
	 */
	private MapEntityAlertManager                    fAlertConfigurationManager;
	/**
	 * Filled only by buildMetricPrefixToDiagramMapping, which clears it and refills it from the
	 * current graph under the map panel lock on each start.
	 */
	Map<MetricPrefix, TSENode>                       fMetricPrefixToFrontendNodeMap;
	/**
	 * Values are TSENode for backend nodes and TSEEdge for backend edges. Edges are scanned
	 * second, so an edge entry replaces a node entry with the same prefix.
	 */
	Map<MetricPrefix, TSEObject>                     fMetricPrefixToBackendObjectMap;
	// TODO: All backend vs frontend calculators are very similar, consider making them more generic.
	private Map<Frontend, FrontendAlertCalculator>   fFrontendAlertCalculators;
	/**
	 * Keyed by model entity, like the frontend map. Calculators build up across data callbacks
	 * until tearDownCalculators removes their listeners and empties both maps.
	 */
	private Map<Backend, BackendAlertCalculator>     fBackendAlertCalculators;
	// All the prefixes that we want to query metric data for.
	private Map<MetricPrefix, Object>				 fPrefixes;

	/**
	 * Only wires collaborators together; nothing is queried until startMetricDataQuery is called,
	 * and the prefix set starts empty.
	 */
	public LocationAlertManager(LocMapController controller)
	{
		fController = controller;
		fDataQueryExecutor = new MetricDataQueryExecutor(controller.getTypeViewerHelper());
		fAlertConfigurationManager = controller.getUserInterfaceServices().getAllManagersHandle().getMapEntityAlertManager();
		fFrontendAlertCalculators = new HashMap<Frontend, FrontendAlertCalculator>();
		fBackendAlertCalculators = new HashMap<Backend, BackendAlertCalculator>();
		fPrefixes = new HashMap<MetricPrefix, Object>();
		
		// Mapping between the map entities and the diagram objects.
		fMetricPrefixToFrontendNodeMap = new HashMap<MetricPrefix, TSENode>();
		fMetricPrefixToBackendObjectMap = new HashMap<MetricPrefix, TSEObject>();

	}

	/**
	 * Resets the calculators and, if enabled, starts the metric data query and the metric tree query.
	 */
	public void startMetricDataQuery()
	{
		// Tearing down first unregisters every per-metric alert listener, so a restart does not
		// leave listeners pointing at stale calculators. Until fresh data arrives, every
		// getAlertStatus call returns Integer.MAX_VALUE.
		tearDownCalculators();
		buildMetricPrefixToDiagramMapping();
		
		// Uses whatever keys fPrefixes holds now. addMetricPrefixForFrontend and
		// addMetricPrefixForBackend must therefore run before this call for those entities to be
		// queried.
		fDataQueryBuilder = new MetricDataQueryBuilder(
			fController.getBusinessAgentName(), fPrefixes.keySet(), fController.getHistoricalRange(), fController.getTypeViewerHelper());
		
		// When the query is disabled, calculators are still torn down and the mapping is rebuilt,
		// but no data flows, so all statuses stay at Integer.MAX_VALUE.
		if (fController.isMetricQueryEnabled()){
		
			MetricDataQuery query = fDataQueryBuilder.prepareMetricDataQuery();
			// The receiver is handed this manager and the query it serves; the data it collects
			// comes back through setMetricData.
			MetricDataReceiver dataReceiver = new MetricDataReceiver(fController.getTypeViewerHelper(), this, query);
			fDataQueryExecutor.fetchMetricDataAsync(query, dataReceiver);

			// Its itemsChanged and itemsRemoved callbacks call startMetricDataQuery again, so
			// changes in matching metric paths rebuild calculators and queries from scratch.
			MapMetricPathsNotification mapMetricPathsNotification = new MapMetricPathsNotification();
			
			IMetricTreeItemSpecifier specifier = fDataQueryBuilder.createTreeItemSpecifierForAllPrefixes();
			try {
				fDataQueryExecutor.executeMetricTreeQuery(specifier, mapMetricPathsNotification);
			} catch (Exception e) {
				fController.getTypeViewerHelper().getFeedback().error(e.getMessage());
				fController.getTypeViewerHelper().getFeedback().debug(e);
			}
		}
	}
	
	/**
	 * The prefix is the map key, so a second entity with an equal prefix replaces the first.
	 * Frontends whose path is missing or malformed all share the empty MetricPrefix key.
	 */
	public void addMetricPrefixForFrontend(Frontend frontend){
		synchronized(fPrefixes){
			fPrefixes.put(getMetricPrefixForFrontend(frontend), frontend);
		}
	}
	
	/**
	 * getMetricPrefixForBackend returns null for a missing or malformed path, so all such backends
	 * collapse onto a single null key and only the last one added is kept.
	 */
	public void addMetricPrefixForBackend(Backend backend){
		synchronized(fPrefixes){
			fPrefixes.put(getMetricPrefixForBackend(backend), backend);
		}
	}
	
	/**
	 * After clearing, the next startMetricDataQuery builds a query with no prefixes until entities
	 * are registered again.
	 */
	public void clearPrefixes(){
		synchronized(fPrefixes){
			fPrefixes.clear();
		}
	}

	/**
	 * Called by startMetricDataQuery on each restart. Holding the map panel lock keeps the node
	 * and edge lists consistent with the graph while they are scanned.
	 */
	protected void buildMetricPrefixToDiagramMapping()
	{
		synchronized(fController.getMapPanelAsLocMapPanel().getLock())
		{
			fMetricPrefixToFrontendNodeMap.clear();
			fMetricPrefixToBackendObjectMap.clear();
			
			TSEGraphManager graphManager = fController.getMapPanelAsLocMapPanel().getCanvas().getGraphManager();
			List<TSENode> tsNodeList = graphManager.buildNodes(16);
			for (TSENode node : tsNodeList) {
				// Nodes whose user object is neither a Frontend nor a Backend, such as agents and
				// hosts, get no entry here.
				if (node.getUserObject() instanceof Frontend) {
					MetricPrefix metricPrefix = getMetricPrefixForFrontend((Frontend)node.getUserObject());
					fMetricPrefixToFrontendNodeMap.put(metricPrefix, node);
				} else if (node.getUserObject() instanceof Backend) {
					MetricPrefix metricPrefix = getMetricPrefixForBackend((Backend)node.getUserObject());
					fMetricPrefixToBackendObjectMap.put(metricPrefix, node);
				}
			}
			
			// Edges are processed after nodes, so for a backend present both as a node and on an
			// edge, the edge ends up as the mapped diagram object.
			List<TSEEdge> tsEdgeList = graphManager.buildEdges(16);
			for (TSEEdge edge : tsEdgeList) {
				if ((edge.getUserObject() instanceof Backend)) {
					Backend backend = (Backend)edge.getUserObject();
					if (backend != null) {
						MetricPrefix metricPrefixForEdge = getMetricPrefixForBackend(backend);
						// Unlike the node branch above, a null prefix is skipped here, so backend
						// edges with an unusable path are never mapped.
						if(metricPrefixForEdge != null) {
							fMetricPrefixToBackendObjectMap.put(metricPrefixForEdge, edge);
						}
					}				
				}
			}
		}	
	}

	/**
	 * Parses the frontend's full metric path into a prefix. A null or empty path, or a
	 * BadlyFormedNameException, leaves a fresh empty MetricPrefix as the result; a parse failure
	 * is also reported to feedback. Callers always get a non-null key.
	 */
	public MetricPrefix getMetricPrefixForFrontend(Frontend frontend) {
		String pathString = frontend.getFullMetricPath();
		MetricPrefix prefix = new MetricPrefix();
		if (pathString != null && !pathString.equals("")) {
			try {
				prefix = MetricPrefix.getMetricPrefix(pathString);
			} catch (BadlyFormedNameException e) {
				fController.getTypeViewerHelper().getFeedback().error(
					Messages.getString("MetricDataManager_ErrorConvertingPath", //$NON-NLS-1$
							fController.getBusinessAgentName().toString(), pathString));
				fController.getTypeViewerHelper().getFeedback().error(e.getMessage());
				fController.getTypeViewerHelper().getFeedback().debug(e);
			}
		}
		
		return prefix;

	}
	
	/**
	 * Parses the backend's full metric path the same way as for frontends, but returns null rather
	 * than an empty prefix when the path is null, empty or malformed. Callers that key maps with
	 * it must accept a null key.
	 */
	public MetricPrefix getMetricPrefixForBackend(Backend edge) {
		MetricPrefix prefix = null;
		String pathString = edge.getFullMetricPath();

		if (pathString != null && !pathString.equals("")) {
			try {
				prefix = MetricPrefix.getMetricPrefix(pathString);
			} catch (BadlyFormedNameException e) {
				fController.getTypeViewerHelper().getFeedback().error(
					Messages.getString("MetricDataManager_ErrorConvertingPath", //$NON-NLS-1$
							fController.getBusinessAgentName().toString(), pathString));
				fController.getTypeViewerHelper().getFeedback().error(e.getMessage());
				fController.getTypeViewerHelper().getFeedback().debug(e);
			}
		}
		
		return prefix;
	}

	/**
	 * This method is called by MetricDataReceiver once metric data has been collected, 
	 * so that alert state changes can be applied.
	 */
	public void setMetricData(final Map<MetricPrefix, HashSet<MetricData>> metricData)
	{
		// Only prefixes registered in fPrefixes are acted on; data for any other prefix is dropped
		// silently. The stored entity decides whether the metrics go to a frontend or a backend
		// calculator.
		for (MetricPrefix prefix : metricData.keySet()) {

			Object modelEntity = fPrefixes.get(prefix);

			if (modelEntity != null && modelEntity instanceof Frontend) {
				Frontend frontend = (Frontend) modelEntity;
				FrontendAlertCalculator frontendAlertCalculator = fFrontendAlertCalculators.get(frontend);
				
				// If this is the first time we are seeing this frontend, create a calculator for it and cache it.
				if (frontendAlertCalculator == null) {
					frontendAlertCalculator = new FrontendAlertCalculator(frontend);
					fFrontendAlertCalculators.put(frontend, frontendAlertCalculator);
				}

				HashSet<MetricData> metrics = metricData.get(prefix);
				for (MetricData metricDatum : metrics) {
					Metric metric = metricDatum.getMetric();
					MetricAlertCalculator metricAlertCalculator = frontendAlertCalculator.getMetricAlertCalculator(metric
						.getName());
					// A per-metric calculator is created once per metric name and registers its
					// alert listener before processing its first datum. If no threshold has been
					// delivered yet, processing yields Integer.MAX_VALUE.
					if (metricAlertCalculator == null) {
						metricAlertCalculator = new MetricAlertCalculator(metric);
						metricAlertCalculator.monitorFrontendAlertConfiguration();
						frontendAlertCalculator.addMetricAlertCalculator(metricAlertCalculator);
					}
	
					// Each datum overwrites the metric's previous status; later data in the same
					// set for the same metric name wins.
					metricAlertCalculator.processMetricData(metricDatum);
				}
			} else if (modelEntity != null && modelEntity instanceof Backend) {
				Backend backend = (Backend) modelEntity;
				// Aggregate web-service or EJB backends and all other backends get the same
				// calculator setup in both branches. The distinction only matters in
				// applyAlertStateChanges, where just the aggregate backends' own nodes are
				// painted.
				if(backend.isAggregateWebservicesBackend() || backend.isAggregateEJBBackend()){
					BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
					
					// If this is the first time we are seeing this backend, create a calculator for it and cache it.
					if (backendAlertCalculator == null) {
						backendAlertCalculator = new BackendAlertCalculator(backend);
						fBackendAlertCalculators.put(backend, backendAlertCalculator);
					}
	
					HashSet<MetricData> metrics = metricData.get(prefix);
					for (MetricData metricDatum : metrics) {
						Metric metric = metricDatum.getMetric();
						MetricAlertCalculator metricAlertCalculator = backendAlertCalculator.getMetricAlertCalculator(metric
							.getName());
						if (metricAlertCalculator == null) {
							metricAlertCalculator = new MetricAlertCalculator(metric);
							metricAlertCalculator.monitorBackendAlertConfiguration();
							backendAlertCalculator.addMetricAlertCalculator(metricAlertCalculator);
						}
	
						metricAlertCalculator.processMetricData(metricDatum);
					}
					
				}
				else if (modelEntity != null) {
					BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);

					// If this is the first time we are seeing this backend, create a calculator for it and cache it.
					if (backendAlertCalculator == null) {
						backendAlertCalculator = new BackendAlertCalculator(backend);
						fBackendAlertCalculators.put(backend, backendAlertCalculator);
					}

					HashSet<MetricData> metrics = metricData.get(prefix);
					for (MetricData metricDatum : metrics) {
						Metric metric = metricDatum.getMetric();
						MetricAlertCalculator metricAlertCalculator = backendAlertCalculator.getMetricAlertCalculator(metric
							.getName());
						if (metricAlertCalculator == null) {
							metricAlertCalculator = new MetricAlertCalculator(metric);
							metricAlertCalculator.monitorBackendAlertConfiguration();
							backendAlertCalculator.addMetricAlertCalculator(metricAlertCalculator);
						}

						metricAlertCalculator.processMetricData(metricDatum);
					}
				}
			}
		
		}
		
		// propagate alerts on alert configuration changes
		alertStateChanged();
	}
	
	/**
	 * Stops the executor, removes every alert listener and forgets all prefixes. A later
	 * startMetricDataQuery would therefore query nothing until prefixes are added again.
	 */
	public void tearDown()
	{
		fDataQueryExecutor.tearDown();
		tearDownCalculators();
		fPrefixes.clear();		
	}

	private void tearDownCalculators() {
		for (FrontendAlertCalculator alertCalculator : fFrontendAlertCalculators.values()) {
			alertCalculator.tearDown();
		}
		fFrontendAlertCalculators.clear();

		for (BackendAlertCalculator alertCalculator : fBackendAlertCalculators.values()) {
			alertCalculator.tearDown();
		}
		fBackendAlertCalculators.clear();
	}

	/**
	 * Runs work through the type viewer helper's executor for the tree notifications. An
	 * InterruptedException is reported to feedback instead of being propagated to the notifying
	 * caller.
	 */
	private void executeRunnableAsync(Runnable runnable)
	{
		try
		{
			fController.getTypeViewerHelper().executeAsync(runnable);
		}
		catch (InterruptedException e)
		{
			fController.getTypeViewerHelper().getFeedback().error(e);
		}
	}

	/**
	 * Entry point that simply starts the metric data cycle.
	 */
	public void startLocationAlertNotification() {
		startMetricDataQuery();
	}

	/**
	 * Graph mutation is queued to the Swing event thread with invokeLater, while the controller is
	 * told right away. Controller listeners can therefore run before the diagram has been
	 * repainted.
	 */
	public void alertStateChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				applyAlertStateChanges();
			}
		});
		fController.alertStatusChanged();
	}
	
	/**
	 * Returns the frontend's own metric level, or Integer.MAX_VALUE when no data has produced a
	 * calculator for it yet.
	 */
	public int getAlertStatus(Frontend frontend) {
		int status = Integer.MAX_VALUE;
		
		FrontendAlertCalculator frontendAlertCalculator = fFrontendAlertCalculators.get(frontend);
		if (frontendAlertCalculator != null) {
			status = frontendAlertCalculator.getFrontendStatus();
		}

		return status;
	}
	
	/**
	 * Combines the frontend's own metrics with those of all its backends; Integer.MAX_VALUE when
	 * no frontend calculator exists.
	 */
	public int getFrontendGroupAlertStatus(Frontend frontend) {
		int status = Integer.MAX_VALUE;
		
		FrontendAlertCalculator frontendAlertCalculator = fFrontendAlertCalculators.get(frontend);
		if (frontendAlertCalculator != null) {
			status = frontendAlertCalculator.getFrontendGroupStatus();
		}

		return status;
	}
	
	/**
	 * Both failure paths return Integer.MAX_VALUE. The debug message tells apart a missing
	 * frontend calculator from a missing metric within it.
	 */
	public int getAlertStatus(Frontend frontend, String metricName) {
		int status = Integer.MAX_VALUE;
		
		FrontendAlertCalculator frontendAlertCalculator = fFrontendAlertCalculators.get(frontend);
		if (frontendAlertCalculator != null) {
			MetricAlertCalculator metricAlertCalculator = frontendAlertCalculator.getMetricAlertCalculator(metricName);
			if (metricAlertCalculator != null) {
				status = metricAlertCalculator.getStatus();
			} else {
				fController.getFeedback().debug(new StringBuilder("Can't compute alert status for ").
						append(frontend.getName()).append(", due to missing metric: ").append(metricName).toString());
			}
		} else {
			fController.getFeedback().debug(new StringBuilder("Can't compute alert status for ").
					append(frontend.getName()).toString());
		}
		
		return status;
	}

	/**
	 * Aggregated level over all metrics of the backend; Integer.MAX_VALUE when no data has arrived
	 * for it.
	 */
	public int getAlertStatus(Backend backend) {
		int status = Integer.MAX_VALUE;
		
		BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
		if (backendAlertCalculator != null) {
			status = backendAlertCalculator.getStatus();
		}

		return status;
	}
		
	/**
	 * Same lookup as the frontend variant but without debug output; any missing piece yields
	 * Integer.MAX_VALUE.
	 */
	public int getAlertStatus(Backend backend, String metricName) {
		int status = Integer.MAX_VALUE;

		BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
		if (backendAlertCalculator != null) {
			MetricAlertCalculator metricAlertCalculator = backendAlertCalculator.getMetricAlertCalculator(metricName);
			if (metricAlertCalculator != null) {
				status = metricAlertCalculator.getStatus();
			}
		}
		
		return status;
	}
	
	// Applies the current alert states to the graph objects; dispatched to the EDT by alertStateChanged().
	private void applyAlertStateChanges() {
		// When queries are disabled, the diagram keeps whatever alert attributes an earlier pass
		// left on it.
		if (!fController.isMetricQueryEnabled())
		{
			return;
		}
		
		// The whole pass, including the final redraw, runs under the same panel lock that
		// buildMetricPrefixToDiagramMapping uses.
		synchronized(fController.getMapPanelAsLocMapPanel().getLock()) {
			TSEGraphManager graphManager = fController.getMapPanelAsLocMapPanel().getCanvas().getGraphManager();
			List<TSENode> tsNodeList = graphManager.buildNodes(16);
			for (TSENode node : tsNodeList) {
				Object userObject = node.getUserObject();
				if (userObject instanceof Frontend) {
					Frontend frontend = (Frontend)userObject;
					FrontendAlertCalculator frontendAlertCalculator = fFrontendAlertCalculators.get(frontend);
					if (frontendAlertCalculator != null) {
						int frontendStatus = frontendAlertCalculator.getFrontendStatus();
						node.setAttribute("AlertLevel", frontendStatus); //$NON-NLS-1$
						node.setAttribute("Alerted", true); //$NON-NLS-1$
						
						// Integer.MAX_VALUE means none of the frontend's metrics had a threshold,
						// so the tooltip is left as it was rather than given an empty label.
						if (frontendStatus < Integer.MAX_VALUE) {
							String alertString = getAlertLabel(frontendStatus);
							alertString = Messages.getString("Map.Tooltip.LocationAlertLabel") + alertString; //$NON-NLS-1$
							node.setTooltipText(frontend.getName() + "\n" + "<b>" + alertString + "</b>");//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
						}
					}
				} else if (userObject instanceof Backend) {
					Backend backend = (Backend)userObject;
					
					// Only aggregate backend nodes are painted in this loop. Other backends get
					// their level through the edge loop below, which sets it on each edge's target
					// node.
					if(!backend.isAggregateEJBBackend() && !backend.isAggregateWebservicesBackend()) continue;
					
					BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
					if (backendAlertCalculator != null) {
						int backendStatus = backendAlertCalculator.getStatus();
						node.setAttribute("AlertLevel", backendStatus); //$NON-NLS-1$
						node.setAttribute("Alerted", true); //$NON-NLS-1$
						
						String alertLabel = getAlertLabel(backendStatus);
						node.setTooltipText(backend.getName() + "\n" + "<b>" + alertLabel + "</b>");//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
					}	
				} else if (userObject instanceof Agent) {
					Agent agent = (Agent) userObject;
					// Integer.MIN_VALUE + 1 is the starting floor; the agent takes the highest
					// resource status below Integer.MAX_VALUE. Example: resource statuses 1,
					// Integer.MAX_VALUE and 3 give 3.
					int agentAlertStatus = Integer.MIN_VALUE + 1 ;
					for(String resourceMetric : ResourceMetricManager.kResourceAlertMetrics) {
						// The host CPU metric is left out here because the Host branch below
						// aggregates it per host.
						if(resourceMetric.equals(":APM Resources_% CPU Utilization (Host)")){ //$NON-NLS-1$
							continue;
						}
						// The built key has to match the keys of the controller's resource alert
						// status map, with host, process and agent name appended in that order
						// before the resource metric suffix.
						String metricPrefix = "SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)|Alerts|Triage Map Configurations|By Agent|" //$NON-NLS-1$
								+ agent.getAgentName().getHost() + "|" +   //$NON-NLS-1$
								agent.getAgentName().getProcess() + "|" +  //$NON-NLS-1$
								agent.getAgentName().getAgentName() + resourceMetric;
						int resourceAlertStatus = fController.getResourceAlertStatus(metricPrefix);
						if(resourceAlertStatus > agentAlertStatus && resourceAlertStatus != Integer.MAX_VALUE){
							agentAlertStatus = resourceAlertStatus;
						}
					}
					
					// No resource alert status found: treat as no status.
					if(agentAlertStatus == Integer.MIN_VALUE + 1) {
						agentAlertStatus = Integer.MAX_VALUE;
					}
					
					node.setAttribute("AlertLevel",  agentAlertStatus); //$NON-NLS-1$
					node.setAttribute("Alerted", true); //$NON-NLS-1$
					String alertLabel = getAlertLabel(agentAlertStatus);
					node.setTooltipText(agent.getName() + "\n" + "<b>" + alertLabel + "</b>");//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				} else if (userObject instanceof Host){
					Host host = (Host) userObject;
					// Same floor-and-maximum rule as for agents, but taken over every map key
					// carrying the host CPU metric whose host segment matches this host.
					int hostAlertStatus = Integer.MIN_VALUE + 1;
					
					// Segment 7 of a key is the agent's host (after "...|By Agent|"), compared as the
					// model compares host names, so a short name matches its qualified form.
					for(String metricPath : fController.getResourceAlertStatusMap().keySet()){
						// Every key that contains the CPU metric name must have at least eight
						// pipe-separated segments, or the index 7 lookup throws
						// ArrayIndexOutOfBoundsException.
						if(metricPath.contains(":APM Resources_% CPU Utilization (Host)") //$NON-NLS-1$
								&& host.getHostName().equals(new HostName(metricPath.split("\\|")[7]))){ //$NON-NLS-1$
							int resourceAlertStatus = fController.getResourceAlertStatus(metricPath);
							if(resourceAlertStatus > hostAlertStatus && resourceAlertStatus != Integer.MAX_VALUE){
								hostAlertStatus = resourceAlertStatus;
							}
						}
					}
					// No resource alert status found: treat as no status.
					if(hostAlertStatus == Integer.MIN_VALUE + 1){
						hostAlertStatus = Integer.MAX_VALUE;
					} 
					
					node.setAttribute("AlertLevel",  hostAlertStatus); //$NON-NLS-1$
					node.setAttribute("Alerted", true); //$NON-NLS-1$
					String alertLabel = getAlertLabel(hostAlertStatus);
					node.setTooltipText(host.getName() + "\n" + "<b>" + alertLabel + "</b>");//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
			}
			
			// Edge backends are not filtered by the aggregate flags, so every backend with a
			// calculator colors its edge and the edge's target node.
			List<TSEEdge> tsEdgeList = graphManager.buildEdges(16);
			for (TSEEdge edge : tsEdgeList) {
				if (edge.getUserObject() instanceof Backend) {
					Backend backend = (Backend)edge.getUserObject();
					if (backend != null) {
						BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
						if (backendAlertCalculator != null) {
							int backendStatus = backendAlertCalculator.getStatus();
							edge.setAttribute("AlertLevel", backendStatus); //$NON-NLS-1$
							String alertString = null;
	
							
							// Level 0 grays the edge. Levels 1 to 3 map to green, yellow and red,
							// and only 2 and 3 switch IsAlertPathEnabled on.
							if (backendStatus == 0) {
								edge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGrayOutColor); //$NON-NLS-1$
								alertString = Messages.getString("Map.Tooltip.AlertLevel.NoData"); //$NON-NLS-1$
							} else if (backendStatus == 1) {
								edge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGreenAlertColor); //$NON-NLS-1$
								edge.setAttribute("IsAlertPathEnabled", false);
								alertString = Messages.getString("Map.Tooltip.AlertLevel.OK"); //$NON-NLS-1$
							} else if (backendStatus == 2) {
								edge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kYellowAlertColor); //$NON-NLS-1$
								edge.setAttribute("IsAlertPathEnabled", true);
								alertString = Messages.getString("Map.Tooltip.AlertLevel.Caution"); //$NON-NLS-1$
							} else if (backendStatus == 3) {
								edge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kRedAlertColor); //$NON-NLS-1$
								edge.setAttribute("IsAlertPathEnabled", true);
								alertString = Messages.getString("Map.Tooltip.AlertLevel.Danger"); //$NON-NLS-1$
							} else if(backendStatus <= 0) {
								edge.setAttribute("AlertColor", DefaultGraphLookAndFeel.kGreenAlertColor);
								edge.setAttribute("IsAlertPathEnabled", false);
								alertString = Messages.getString("Map.Tooltip.AlertLevel.ScheduledDownTime");
							} else {
								edge.setAttribute("AlertColor", TSEColor.white); //$NON-NLS-1$
							}

	                        // The cast assumes every edge target is a TSENode. The target node
	                        // gets the same level and tooltip text, which makes a non-aggregate
	                        // backend node show its status.
	                        TSENode targetNode = (TSENode)edge.getTargetNode();
	                        if(alertString != null) {
	                            alertString = Messages.getString("Map.Tooltip.LocationAlertLabel") + alertString; //$NON-NLS-1$
	                            edge.setTooltipText(backend.getName() + "\n" + "<b>" + alertString + "</b>");//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
	                            targetNode.setTooltipText(backend.getName() + "\n" + "<b>" + alertString + "</b>");//$NON-NLS-1$
	                        }
							targetNode.setAttribute("AlertLevel", backendStatus); //$NON-NLS-1$
							targetNode.setAttribute("Alerted", true); //$NON-NLS-1$
						}
					}
				}
			}
			// The redraw happens once, after all attributes have been set, and still inside the
			// lock.
			fController.getMapPanelAsLocMapPanel().getCanvas().drawGraph();
			fController.getMapPanelAsLocMapPanel().getCanvas().fastRepaint();
		}
	}
	
	/**
	 * Returns an empty string for Integer.MAX_VALUE and for anything above 3, so those tooltips
	 * show the entity name followed by an empty bold label.
	 */
	private String getAlertLabel(int status) {
		String alertString = ""; //$NON-NLS-1$
		if (status == 0) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.NoData"); //$NON-NLS-1$
		} else if (status == 1) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.OK"); //$NON-NLS-1$
		} else if (status == 2) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.Caution"); //$NON-NLS-1$
		} else if (status == 3) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.Danger"); //$NON-NLS-1$
		} else if(status <= 0 ) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.ScheduledDownTime");
		}
		
		return alertString;
	}

	/**
	 * Holds the per-metric calculators of one frontend, keyed by metric name. Being an inner
	 * class, it also reads the manager's backend calculators for the group status.
	 */
	private class FrontendAlertCalculator {
		private Frontend	                    fFrontend;
		private int                             fAlertState;
		private Map<String, MetricAlertCalculator>   fMetricAlertCalculators;

		public FrontendAlertCalculator(Frontend frontend) {
			fFrontend = frontend;
			fMetricAlertCalculators = new HashMap<String, MetricAlertCalculator>();
		}

		/**
		 * Keyed by the metric's name, so a calculator for an already-known name replaces the old
		 * one without tearing it down.
		 */
		public void addMetricAlertCalculator(MetricAlertCalculator alertCalculator) {
			synchronized(fMetricAlertCalculators) {
				fMetricAlertCalculators.put(alertCalculator.fMetric.getName(), alertCalculator);
			}
		}

		public MetricAlertCalculator getMetricAlertCalculator(String metricName) {
			synchronized(fMetricAlertCalculators) {
				return fMetricAlertCalculators.get(metricName);
			}
		}

		/**
		 * Takes the highest metric status below Integer.MAX_VALUE. Example: statuses 1, 3 and
		 * Integer.MAX_VALUE give 3; no calculators, or only Integer.MAX_VALUE, leave
		 * Integer.MIN_VALUE + 1, whose absolute value is Integer.MAX_VALUE.
		 */
		public int getFrontendStatus() {
			synchronized(fMetricAlertCalculators) {
				// Integer.MIN_VALUE + 1 rather than Integer.MIN_VALUE, because
				// Math.abs(Integer.MIN_VALUE) overflows and stays negative, while
				// Math.abs(Integer.MIN_VALUE + 1) is exactly Integer.MAX_VALUE.
				int alertStatus = Integer.MIN_VALUE + 1;
				for (MetricAlertCalculator alertCalculator : fMetricAlertCalculators.values()) {
				    int metricStatus = alertCalculator.getStatus();
					// consider no data and scheduled shutdown to have less precedence 
					if (metricStatus < Integer.MAX_VALUE && alertStatus < metricStatus) {
						alertStatus = metricStatus;
					}
				}
				// Returned as an absolute value for display.
				return Math.abs(alertStatus);
			}
		}
		
		/**
		 * If the frontend's own metrics have no status, getFrontendStatus() returns
		 * Integer.MAX_VALUE, which is then treated as lower than every backend status.
		 */
		public int getFrontendGroupStatus() {
			synchronized(fMetricAlertCalculators) {	
				int summaryBackendStatus = Integer.MIN_VALUE + 1;
				// Backends without a calculator are logged and skipped, so they neither raise nor
				// lower the summary.
				for(Backend backend: fFrontend.getBackends()){
					BackendAlertCalculator backendAlertCalculator = fBackendAlertCalculators.get(backend);
					if (backendAlertCalculator != null) {
						int backendStatus = backendAlertCalculator.getStatus();
						// consider no data and scheduled shutdown to have less precedence
						if (backendStatus < Integer.MAX_VALUE && summaryBackendStatus < backendStatus) {
							summaryBackendStatus = backendStatus;
						}
					} else {
						fController.getFeedback().debug(new StringBuilder("Can't compute alert status for ").
								append(backend.getName()).toString());
					}
				}
				// Example: backend statuses 2 and Integer.MAX_VALUE give a summary of 2. The
				// frontend's own Integer.MAX_VALUE becomes the floor, so the maximum is 2; with no
				// statuses anywhere, the result is abs(Integer.MIN_VALUE + 1) = Integer.MAX_VALUE.
				int frontendStatus = getFrontendStatus();
				if (frontendStatus == Integer.MAX_VALUE) {
					frontendStatus = Integer.MIN_VALUE + 1;
				}
				return Math.abs(Math.max(summaryBackendStatus, frontendStatus));
			}
		}

		/**
		 * Unregisters each metric's alert listener. The calculator map itself is left intact; the
		 * owner drops the whole calculator afterwards.
		 */
		public void tearDown()
		{
			synchronized(fMetricAlertCalculators) {
				for (MetricAlertCalculator metricAlertCalculator : fMetricAlertCalculators.values()) {
					metricAlertCalculator.tearDown();
				}
			}
		}
	}

	/**
	 * Holds the per-metric calculators of one backend. Unlike the frontend calculator, it has no
	 * group status; its level covers only its own metrics.
	 */
	private class BackendAlertCalculator {
		private Backend	                        fBackend;
		private int                             fAlertState;
		private Map<String, MetricAlertCalculator>   fMetricAlertCalculators;

		public BackendAlertCalculator(Backend backend) {
			fBackend = backend;
			fMetricAlertCalculators = new HashMap<String, MetricAlertCalculator>();
		}

		public void addMetricAlertCalculator(MetricAlertCalculator alertCalculator) {
			synchronized(fMetricAlertCalculators) {
				fMetricAlertCalculators.put(alertCalculator.fMetric.getName(), alertCalculator);
			}
		}

		public MetricAlertCalculator getMetricAlertCalculator(String metricName) {
			synchronized(fMetricAlertCalculators) {
				return fMetricAlertCalculators.get(metricName);
			}
		}

		/**
		 * Same floor-and-maximum rule as getFrontendStatus: no usable metric yields
		 * Integer.MAX_VALUE, otherwise the highest of 1, 2 or 3.
		 */
		public int getStatus() {
			synchronized(fMetricAlertCalculators) {
				int alertStatus = Integer.MIN_VALUE + 1;
				for (MetricAlertCalculator alertCalculator : fMetricAlertCalculators.values()) {		
					int metricStatus = alertCalculator.getStatus();
					// consider no data and scheduled shutdown to have less precedence 
					if (metricStatus < Integer.MAX_VALUE && alertStatus < metricStatus) {
						alertStatus = metricStatus;
					}
				}
				// Returned as an absolute value for display.
				return Math.abs(alertStatus);
			}
		}

		public void tearDown()
		{
			synchronized(fMetricAlertCalculators) {
				for (MetricAlertCalculator metricAlertCalculator : fMetricAlertCalculators.values()) {
					metricAlertCalculator.tearDown();
				}
			}
		}
	}

	/**
	 * Tracks one metric. The status is the int default 0 until processMetricData first runs, and
	 * the threshold is pushed in by its configuration listener.
	 */
	private class MetricAlertCalculator {
		private Metric                      fMetric;
		private ThresholdValue              fAlertThreshold;
		private int                         fAlertStatus;
		private TriageMapAlertConfigurationListener fAlertListener;
		private String                      fAlertName;

		public MetricAlertCalculator(Metric metric) {
			fMetric = metric;
		}

		/**
		 * Recomputes the status from scratch for each value: 1 by default, 2 on caution, 3 on
		 * danger.
		 */
		public void processMetricData(MetricData metricData) {
			double valueAsDouble = metricData.getDataValue().getValueAsDouble(0.0);
			if (fAlertThreshold != null) {
				fAlertStatus = 1;
				if (fAlertThreshold.isCaution(valueAsDouble)) {
				    fAlertStatus = 2;
				}
				// Danger is checked after caution, so a value meeting both thresholds ends at 3.
				if (fAlertThreshold.isDanger(valueAsDouble)) {
				    fAlertStatus = 3;
				}
			} else {
				// Without a threshold, for example before one is configured or after it is
				// deleted, the metric reports no status.
				fAlertStatus = Integer.MAX_VALUE;
			}
		}

		public int getStatus() {
			return fAlertStatus;
		}
		
		/**
		 * Derives the alert name from an agent path of the form By Frontend|<last segment of this
		 * metric's agent prefix>|Health. For example, a last segment Orders gives By
		 * Frontend|Orders|Health, qualified by the business agent name.
		 */
		private void monitorFrontendAlertConfiguration() {
			String mapEntityName = fMetric.getAgentMetric().getAgentMetricPrefix().getLastSegment();
			String metricPath = "By Frontend" + "|" + mapEntityName + "|" + "Health";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			try
			{
				MetricPrefix frontendMetricPath = MetricPrefix.getMetricPrefix(fController.getBusinessAgentName(),
					AgentMetricPrefix.getAgentMetricPrefix(metricPath));
				fAlertName = 
					AppMapEntityAlertUtils.mmName(frontendMetricPath.getAgentMetricPrefix(), 
							MapEntityMetricGroupingDescriptor.MetricCategory.Location, fMetric.getName());
				fAlertListener = new TriageMapAlertConfigurationListener(fAlertName, fMetric.getName(), this);
				// On BadlyFormedNameException the error is only logged, and fAlertName and
				// fAlertListener stay null for tearDown.
				fAlertConfigurationManager.addAlertListener(fAlertName, fAlertListener);
			}
			catch (BadlyFormedNameException e)
			{
				fController.getFeedback().debug(e);
			}
		}
		
		private void monitorBackendAlertConfiguration() {
			// Takes the frontend name from segment 2 and the backend name from the last segment of
			// the metric's agent prefix, then builds By Frontend|<frontend>|Backend
			// Calls|<backend>.
			String frontendName = fMetric.getAgentMetric().getAgentMetricPrefix().getSegment(2);
			String backendName = fMetric.getAgentMetric().getAgentMetricPrefix().getLastSegment();
			String metricPath = "By Frontend" + "|" + frontendName + "|" + "Backend Calls" + "|" + backendName;  //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$			
			
			try
			{
				MetricPrefix calledBackendMetricPath = MetricPrefix.getMetricPrefix(fController.getBusinessAgentName(),
					AgentMetricPrefix.getAgentMetricPrefix(metricPath));
				fAlertName = 
					AppMapEntityAlertUtils.mmName(calledBackendMetricPath.getAgentMetricPrefix(), 
							MapEntityMetricGroupingDescriptor.MetricCategory.Location, fMetric.getName());
				fAlertListener = new TriageMapAlertConfigurationListener(fAlertName, fMetric.getName(), this);
				fAlertConfigurationManager.addAlertListener(fAlertName, fAlertListener);
			}
			catch (BadlyFormedNameException e)
			{
				fController.getFeedback().debug(e);
			}
		}
		
		/**
		 * A new threshold only affects the status at the next processMetricData; the current
		 * status is not recomputed here.
		 */
		public void setThreshold(ThresholdValue threshold) {
			fAlertThreshold = threshold;
		}

		/**
		 * Removes the listener registered under fAlertName by whichever monitor method ran.
		 */
		public void tearDown()
		{
			fAlertConfigurationManager.removeAlertListener(fAlertName, fAlertListener);
		}
	}

	/**
	 * Connects alert configuration events for one alert name to a single metric calculator's
	 * threshold.
	 */
	private class TriageMapAlertConfigurationListener implements ITriageMapAlertListener {
		private String          fAlertName;
		private String          fMetricName;
		private MetricAlertCalculator fAlertCalculator;

		public TriageMapAlertConfigurationListener(String alertName, String metricName, MetricAlertCalculator alertCalculator) {
			fAlertName = alertName;
			fMetricName = metricName;
			fAlertCalculator = alertCalculator;
		}

		public void onAlertCreated(ATriageMapAlertDescriptor alertDesc) {
			fAlertCalculator.setThreshold(getThresholdValueFromDescriptor(alertDesc));
		}

		/**
		 * Clearing the threshold makes the next processed value report Integer.MAX_VALUE.
		 */
		public void onAlertDeleted(ATriageMapAlertDescriptor alertDesc) {
			fAlertCalculator.setThreshold(null);
		}

		public void onAlertModified(ATriageMapAlertDescriptor oldAlertDesc, ATriageMapAlertDescriptor newAlertDesc) {
			fAlertCalculator.setThreshold(getThresholdValueFromDescriptor(newAlertDesc));
		}

		/**
		 * Converts a contributing alert descriptor into a ThresholdValue, or returns null when
		 * there is no descriptor or the alert is individually inactive.
		 */
		private ThresholdValue getThresholdValueFromDescriptor(ATriageMapAlertDescriptor descriptor) {
			if (descriptor == null)
			{
				return null;
			}
			else
			{
				// Only contributing alert descriptors are expected here; the cast below relies on
				// this assertion.
				Assertion.wilyAssert((Object) descriptor instanceof TriageMapContributingAlertDescriptor);
			}
			TriageMapContributingAlertDescriptor desc = (TriageMapContributingAlertDescriptor) (Object) descriptor;

			// An inactive alert is treated exactly like a deleted one: the metric gets no
			// threshold.
			if (!desc.isIndividuallyActive()) {
				return null;
			}

			double cautionValue = 0.0;
			double dangerValue = 0.0;
			cautionValue =  desc.getCautionTargetValue().doubleValue();
			dangerValue = desc.getDangerTargetValue().doubleValue();
			
			// If the operator cookie matches none of the four operators, comparisonType stays null
			// and is passed on as null.
			ThresholdValue.ComparisonType comparisonType = null;
			if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.GREATER_THAN.getValue()) {
				comparisonType = ThresholdValue.ComparisonType.GREATER_THAN;
			} else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.LESS_THAN.getValue()) {
				comparisonType = ThresholdValue.ComparisonType.LESS_THAN;
			} else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.EQUAL_TO.getValue()) {
				comparisonType = ThresholdValue.ComparisonType.EQUAL;
			} else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.NOT_EQUAL_TO.getValue()) {
				comparisonType = ThresholdValue.ComparisonType.NOT_EQUAL;
			}
			// The danger and caution sensitivities are each derived from that level's minimum
			// count per period and its period, through the defaults table for that level.
			ThresholdValue.SensitivityType dangerSensitivityType = getSensitivityType(
				AlertSensitivityDefaults.getSensitivityType(AlertLevelType.DANGER, 
					new AlertSensitivity(desc.getDangerMinNumPerPeriod(),desc.getDangerAlertPeriod())));
				
			ThresholdValue.SensitivityType cautionSensitivityType = getSensitivityType(
				AlertSensitivityDefaults.getSensitivityType(AlertLevelType.CAUTION, 
					new AlertSensitivity(desc.getCautionMinNumPerPeriod(),desc.getCautionAlertPeriod())));
			
			return new ThresholdValue(
				cautionValue,
				dangerValue,
				comparisonType, 
				cautionSensitivityType, 
				dangerSensitivityType, 
				fMetricName, 
				false);
		}

		/**
		 * Maps the UI sensitivity enum one-to-one onto ThresholdValue's; any other value yields
		 * null.
		 */
		private ThresholdValue.SensitivityType getSensitivityType(AlertSensitivityType alertSensitivityType) {
			switch (alertSensitivityType){
			case LOW:
				return ThresholdValue.SensitivityType.LOW;
			case MEDIUM:
				return ThresholdValue.SensitivityType.MEDIUM;
			case HIGH:
				return ThresholdValue.SensitivityType.HIGH;
			case CUSTOM:
				return ThresholdValue.SensitivityType.CUSTOM;
			default:
				return null;
			}
		}
	}

	/**
	 * Receives metric tree changes for all queried prefixes. It only logs additions, but restarts
	 * the whole data query on changes and removals.
	 */
	private class MapMetricPathsNotification implements IMetricTreeNotification
	{
		MapMetricPathsNotification()
		{
		}

		public void initialMatchesFinished() throws ConnectionException
		{
		}

		/**
		 * Additions are only logged; they do not trigger a new query.
		 */
		public void itemsAdded(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			executeRunnableAsync(new Runnable()
			{
				public void run()
				{
					fController.getTypeViewerHelper().getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsAddedCalled")); //$NON-NLS-1$
				}
			});
		}

		/**
		 * Re-running startMetricDataQuery through the async executor rebuilds the mapping, the
		 * calculators and both queries.
		 */
		public void itemsChanged(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			executeRunnableAsync(new Runnable()
			{
				public void run()
				{
					fController.getTypeViewerHelper().getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsChangedCalled")); //$NON-NLS-1$
					startMetricDataQuery();
				}
			});
		}

		public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			executeRunnableAsync(new Runnable()
			{
				public void run()
				{
					fController.getTypeViewerHelper().getFeedback().debug(Messages.getString("MetricDataManager_DebugItemsRemovedCalled")); //$NON-NLS-1$
					startMetricDataQuery();
				}
			});
		}

		/**
		 * Errors are reported directly on the notifying thread, without going through
		 * executeRunnableAsync.
		 */
		public void noticeException(Exception e) throws ConnectionException
		{
			fController.getTypeViewerHelper().getFeedback().error(e);
		}
	}

}
