package com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective;

import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IPermissable;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.PermissionType;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessProcessVertex;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.ExternalVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;
import com.dorratra.introscope.appmap.common.graph.WebServiceVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.AppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.BusinessMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AppMapIterator;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class for building summary type of perspectives.
 */
public class SummaryAppMapPerspectiveBuilder extends APerspectiveBuilder implements Serializable
{

	private static final long serialVersionUID = 8026444608792647536L;

	public SummaryAppMapPerspectiveBuilder(IModuleFeedbackChannel feedback, PreferencesManager prefMgr)
	{
		super(feedback, prefMgr);
	}

	/**
	 * @param typeViewer
	 * @param graphManager
	 * @param appMapGraph
	 * @param grayoutTime - time in ms
	 * @param removalTime - time in ms
	 */
	@Override
	public void buildPerspective(IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager, AAppMapGraph appMapGraph,
			long grayoutTime, long removalTime)
	{
		// Local declarations
		HashMap<ABlamePointVertex, TSENode> nodeMap = new HashMap<ABlamePointVertex, TSENode>();

		// A null or empty graph returns before the topology is emptied. Only prepareDisabledView
		// acts on the viewer in that case.
		if ((appMapGraph == null) || (appMapGraph.getVertices().size() == 0))
		{
			prepareDisabledView(typeViewer, graphManager);
			return;
		}

		// Set the initial state for the graphing environment
		typeViewer.setInteractionPolicy("kDEFAULT_INTERACTION_POLICY"); //$NON-NLS-1$
		typeViewer.getToolBarManager().setEnableMapInteractions(true);

		List<TSENode> rootNodes = new ArrayList<TSENode>();
		String ownerTransactionName = "";
		boolean isScopeTransaction = false;
		String ownerApplicationName = "";
		IThornhillItem thornillItem = typeViewer.getSelectedItem();
		boolean isBusinessView = (thornillItem instanceof ThornhillBusinessProcess) || (thornillItem instanceof ThornhillBusinessTransaction);

		if (thornillItem instanceof ThornhillBusinessTransaction)
		{
			isScopeTransaction = true;
			// The prefix starting at segment 1 is the owner key. It is compared with vertex labels
			// and passed to getUpdateDateforOwner.
			ownerTransactionName = ((ThornhillBusinessTransaction) thornillItem).getAgentMetricPrefix()
					.getPrefixStringStartingWithSegmentN(1);
		}

		if (thornillItem instanceof ThornhillApplication)
		{
			ownerApplicationName = ((ThornhillApplication) thornillItem).getAgentMetricPrefix().getPrefixStringStartingWithSegmentN(1);
		}

		// Empty out the previous graph
		graphManager.emptyTopology();

		// The previous nodes were removed with the topology, so entries in these maps would point
		// at nodes that are gone.
		typeViewer.getAlertableVertexToNodeMap().clear();

		typeViewer.getBackendToEdgeMap().clear();

		// Get a handle to all nodes and determine which ones if any need to be greyed out
		long historicalRangeEndTime = typeViewer.getHistoricalRange().getEndTime();
		// Worked example for a historical range: end 10,000,000 ms and grayoutTime 300,000 ms give
		// a grayout cutoff of 9,700,000, so an update at 9,650,000 is drawn aged. In a live range
		// this value is replaced by one based on the current clock.
		long grayoutCutoffTime = historicalRangeEndTime - grayoutTime;

		long removalCutoffTime = Long.MAX_VALUE;
		// If the time range isn't live, then only remove based on the chosen range
		if (typeViewer.getHistoricalRange().isLive())
		{
			long emTime = ClockManager.currentTimeMillis();
			removalCutoffTime = emTime - removalTime;
			grayoutCutoffTime = emTime - grayoutTime;
		}
		else
		{
			// Example: end 10,000,000 ms and removalTime 900,000 ms give a removal cutoff of
			// 9,100,000, so a vertex last updated at 9,000,000 is dropped. Both branches overwrite
			// the Long.MAX_VALUE default.
			removalCutoffTime = historicalRangeEndTime - removalTime;
		}

		Set<ABlamePointVertex> backendsToHide = new HashSet<ABlamePointVertex>();
		Set<ABlamePointVertex> backendsToShow = new HashSet<ABlamePointVertex>();
		Set<ABlamePointVertex> applications = new HashSet<ABlamePointVertex>();

		// If we are rolling up all cross app calls to the application, remove all of the leaf backends between applications
		if (typeViewer.isCollapsingApplications())
		{
			// This must run before the vertex loop, because that loop reads backendsToHide. For
			// other viewers the sets stay empty.
			hideRolledApplications(typeViewer, appMapGraph, backendsToHide, backendsToShow);
		}

		Collection<ABlamePointVertex> vertices = appMapGraph.getVertices();
		for (ABlamePointVertex vertex : vertices)
		{
			// Skip over Business Processes, external nodes unless we are in a business process map,
			// orphaned back-end nodes and hidden back-end nodes
			if ((vertex instanceof BusinessProcessVertex) || ((vertex instanceof ExternalVertex) && !isBusinessView)
					|| ((vertex instanceof IBackendVertex) && (((IBackendVertex) vertex).isOrphan()))
					|| backendsToHide.contains(vertex))
			{
				// Filtered applications are still handed to the type viewer
				if (vertex instanceof ApplicationVertex)
				{
					// Filtered applications are still added to the set passed to setApplications
					// at the end.
					applications.add(vertex);
				}
				fFeedback.debug(Messages.getString("SummaryAppMapPerspectiveBuilder.DebugFilteringVertex", vertex.getLabel())); //$NON-NLS-1$
				continue;
			}

			// Anything that is more than n milliseconds older than the historical range, drop
			Date updateDate = vertex.getUpdateDate();

			// Default behavior is to have the node grey out based on the last update time it received 
			// if we are in a Business View
			if (isBusinessView && isScopeTransaction)
			{
				// When the vertex has a date for the selected owner, that date replaces its
				// general update date. Otherwise the general date is kept.
				Date ownerUpdateDate = vertex.getUpdateDateforOwner(ownerTransactionName);
				if (ownerUpdateDate != null)
				{
					updateDate = ownerUpdateDate;
				}
			}

			// Or if the node is scoped based on a single application
			else if (!isBusinessView)
			{
				Date ownerUpdateDate = vertex.getUpdateDateforOwner(ownerApplicationName);
				if (ownerUpdateDate != null)
				{
					updateDate = ownerUpdateDate;
				}
			}

			// If the update time is null or before the removal cutoff time, then it hasn't received an update in some time. Drop the node entirely
			// so that you don't see the node, or any of its children.
			if ((updateDate == null) || (updateDate.getTime() < removalCutoffTime))
			{
				// A dropped vertex gets no node and no nodeMap entry, so its edges are skipped in
				// the second pass. This also guarantees updateDate is non-null at the grayout
				// check below.
				fFeedback.debug(Messages.getString("SummaryAppMapPerspectiveBuilder.DebugDroppingVertex", vertex, updateDate)); //$NON-NLS-1$
				for (LogicalVertex v : vertex.getVertices(HierarchyLevel.METHOD_CLASS))
				{
					fFeedback.debug(Messages.getString("SummaryAppMapPerspectiveBuilder.DebugMemberVertexTimestamp", v.getUpdateDate())); //$NON-NLS-1$
				}

				continue;
			}

			// Setting the node builder to handle custom node shapes
			graphManager.setNodeBuilder(getNodeBuilderForVertex(typeViewer, vertex));

			// addNode uses the builder set just above, so a builder has to be chosen for each
			// vertex before its node is added.
			TSENode node = (TSENode) graphManager.getMainDisplayGraph().addNode();
			node.setUserObject(vertex);

			node.setTag(vertex.getLabel());

			// Keep track of all of the application nodes
			if (vertex instanceof ApplicationVertex)
			{
				applications.add((ApplicationVertex) vertex);
				// Map the app name to the node so we can color the application name immediately during processing of alerts
				typeViewer.getAlertableVertexToNodeMap().put(vertex, node);

				// Turn on resource reporting for all applications
				if (typeViewer instanceof AppMapTypeViewer)
				{
					node.setAttribute("ShowResourcesIndicator", true); //$NON-NLS-1$
					node.setShape(NodeBuilderManager.kResourceIndicatingShape);
				}

				// matching root node
				if (vertex.getLabel().equals(ownerApplicationName))
				{
					// Only the application whose label equals the selected item's name becomes a
					// root. Roots decide which nodes survive the reachability filter.
					rootNodes.add(node);
					node.setAttribute("IsSelectedInTree", true); //$NON-NLS-1$
				}
			}
			else if (vertex instanceof BusinessTransactionVertex)
			{
				// Map the BT names to their nodes in case the name is colored immediately upon during alert processing
				typeViewer.getAlertableVertexToNodeMap().put(vertex, node);

				// In a business map every business transaction node is a root, not only the
				// selected one.
				rootNodes.add(node);

				// Four spaces on each side of the tag widen the business transaction label.
				node.setTag("    " + node.getTagString() + "    "); //$NON-NLS-1$ //$NON-NLS-2$
				if (vertex.getLabel().equals(ownerTransactionName))
				{
					node.setAttribute("IsSelectedInTree", true); //$NON-NLS-1$
				}
			}

			// Set the node attributes for determining interaction capability according to permission set on node
			setNodePermissions(vertex, node);

			// Sets the color/icon for the grey out or change appropriately if over some duration
			Boolean isRollable = (Boolean) node.getAttributeValue("IsRollable"); //$NON-NLS-1$
			// An update exactly at the cutoff counts as fresh.
			if (updateDate.getTime() >= grayoutCutoffTime)
			{
				// Rollable nodes keep the icon set by their builder
				if ((isRollable == null) || ((isRollable != null) && !isRollable))
				{
					// Default icon
					node.setAttribute("Image_Path", //$NON-NLS-1$
							DefaultGraphLookAndFeel.getBlamePointVertexDefaultIcon(vertex));
				}

				node.setAttribute("Border_Color", DefaultGraphLookAndFeel.getBlamePointVertexDefaultBorderColor(vertex)); //$NON-NLS-1$

				node.setAttribute("Background_Color", DefaultGraphLookAndFeel.getBlamePointVertexColor(vertex)); //$NON-NLS-1$
			}
			else
			{
				if ((isRollable != null)
						&& ((isRollable == null) || ((isRollable != null) && isRollable)))
				{
					node.setAttribute("Image_Path", //$NON-NLS-1$
							DefaultGraphLookAndFeel.kAgedRolledApplicationIcon);
				}
				else
				{
					// Aged status of the node as well
					node.setAttribute("Image_Path", //$NON-NLS-1$
							DefaultGraphLookAndFeel.getBlamePointVertexAgedIcon(vertex));
				}

				// Aged is read again by configureRootNodes and by processCalledBackends when it
				// builds dummy nodes.
				node.setAttribute("Aged", true);

				node.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor); //$NON-NLS-1$
				node.setAttribute("Background_Color", DefaultGraphLookAndFeel.kGrayOutColor); //$NON-NLS-1$
			}

			// Set the disabled icon
			node.setAttribute("Disabled_Image_Path", //$NON-NLS-1$
					DefaultGraphLookAndFeel.getBlamePointVertexDisabledIcon(vertex));

			nodeMap.put(vertex, node);
		}

		HashMap<TSENode, ArrayList<TSEEdge>> tailToEdgeMap = new HashMap<TSENode, ArrayList<TSEEdge>>();
		ArrayList<TSENode> updatedNodeList = new ArrayList<TSENode>();
		Set<TSENode> primaryContextMemberNodes = new HashSet<TSENode>();
		Set<TSEEdge> primaryContextMemberEdges = new HashSet<TSEEdge>();
		boolean isContextHighlightNeeded = false;

		for (ABlamePointVertex vertex : vertices)
		{
			// This is null for vertices that were filtered or dropped. Their edges are still
			// visited, but the null check below skips them.
			TSENode tailTSNode = nodeMap.get(vertex);

			Collection<BlamePointEdge> edges = vertex.getEdges();
			for (BlamePointEdge edge : edges)
			{
				Date updateDate = edge.getUpdateDate();

				// Default behavior is to have the node grey out based on the last update time it received 
				// if we are in a Business View
				if (isBusinessView && isScopeTransaction)
				{
					// The edge's own date is replaced by the tail vertex's date for the owner
					// whenever that owner date exists.
					Date ownerUpdateDate = vertex.getUpdateDateforOwner(ownerTransactionName);
					if (ownerUpdateDate != null)
					{
						updateDate = ownerUpdateDate;
					}
				}

				// Or if the node is scoped based on a single application
				else if (!isBusinessView)
				{
					Date ownerUpdateDate = vertex.getUpdateDateforOwner(ownerApplicationName);
					if (ownerUpdateDate != null)
					{
						updateDate = ownerUpdateDate;
					}
				}

				ABlamePointVertex headVertex = edge.getHeadVertex();
				ABlamePointVertex tailVertex = edge.getTailVertex();

				// When collapsing applications, skip edges coming out of a vertex that is neither a visible
				// application nor a back-end
				if (typeViewer instanceof AppMapTypeViewer && ((AppMapTypeViewer) typeViewer).isCollapsingApplications()
						&& !((AppMapTypeViewer) typeViewer).getVisibleApplications().contains(tailVertex.getLabel())
						&& !(tailVertex instanceof IBackendFamilyVertex) && !(tailVertex instanceof BackendClientVertex))
				{
					continue;
				}

				boolean render = true;

				// Edges into a leaf back-end are drawn only from an application tail.
				if ((headVertex instanceof IBackendVertex) && !(vertex instanceof ApplicationVertex))
				{
					render = false;
				}

				TSENode headTSNode = nodeMap.get(headVertex);
				if ((tailTSNode != null) && (headTSNode != null) && render)
				{
					TSEEdge tsEdge = (TSEEdge) graphManager.getMainDisplayGraph().addEdge(tailTSNode, headTSNode);

					// An edge with no update date is never marked aged. Vertices with no date are
					// dropped instead.
					if ((updateDate != null) && (updateDate.getTime() < grayoutCutoffTime))
					{
						tsEdge.setAttribute("Aged", true); //$NON-NLS-1$
					}

					if (headVertex instanceof IBackendFamilyVertex)
					{
						// processCalledBackends sets this to 1 on the edges it retargets.
						tsEdge.setAttribute("Target_Head", 0); //$NON-NLS-1$
					}

					// When several applications are visible while collapsing, the nodes of edges owned by the
					// selected application belong to the primary context
					if (typeViewer instanceof AppMapTypeViewer
							&& ((AppMapTypeViewer) typeViewer).isCollapsingApplications()
							&& ((AppMapTypeViewer) typeViewer).getVisibleApplications().size() > 1
							&& edge.isOwner(ownerApplicationName))
					{
						// If the edge is owned by the selected application then show the nodes on it in bright color
						primaryContextMemberNodes.add(tailTSNode);
						primaryContextMemberNodes.add(headTSNode);
					}

					// Edges not owned by the selected application or transaction require context highlighting
					else if ((typeViewer instanceof AppMapTypeViewer) && !edge.isOwner(ownerApplicationName)
							|| (isScopeTransaction && (typeViewer instanceof BusinessMapTypeViewer)
									&& !edge.isOwner(ownerTransactionName)))
					{
						isContextHighlightNeeded = true;
					}

					// Update the tail node to edges based on this
					updateTailToEdgeMap(tailTSNode, tsEdge, tailToEdgeMap);

					// Assign permissions to both the source tsnode and the target tsnode of 
					// this edge based on the permissions of the tail node
					setEdgePermissions(vertex, headVertex, tailTSNode, headTSNode, tsEdge, updatedNodeList);

					tsEdge.setUserObject(edge);
					tsEdge.setAttribute("Color", DefaultGraphLookAndFeel.kEdgeColor); //$NON-NLS-1$

					// Same precedence as above. Edges owned by the selected application or
					// transaction, together with both of their nodes, stay bright when the rest of
					// the map recedes.
					if ((typeViewer instanceof AppMapTypeViewer) && edge.isOwner(ownerApplicationName)
							|| (isScopeTransaction && edge.isOwner(ownerTransactionName)))
					{
						primaryContextMemberNodes.add(headTSNode);
						primaryContextMemberNodes.add(tailTSNode);
						primaryContextMemberEdges.add(tsEdge);
					}

					// Setting back link information for Back-ends
					if (!(headVertex instanceof ApplicationVertex))
					{
						// The entry is overwritten in processCalledBackends when the edge is
						// retargeted.
						typeViewer.getBackendToEdgeMap().put(edge, tsEdge);

						String tailLabel = vertex.getLabel();
						String headLabel = headVertex.getLabel();
						// set the caption of the edge
						if (headVertex instanceof IBackendVertex)
						{
							// IBackendVertex is checked before IBackendFamilyVertex, so a head
							// that is both gets the "Calls" caption.
							tsEdge.setTag(com.dorratra.introscope.console.thornhill.ui.alert.Messages.getString(
									"EntityName.BackEnd.Calls", tailLabel, headLabel)); //$NON-NLS-1$
						}
						else if (headVertex instanceof IBackendFamilyVertex)
						{
							tsEdge.setTag(com.dorratra.introscope.console.thornhill.ui.alert.Messages.getString(
									"EntityName.BackEnd.CallsVia", vertex.getLabel(), ((IBackendFamilyVertex) headVertex).getFamilyName())); //$NON-NLS-1$
						}
						// In this case the head vertex is the EJBClient
						else if (headVertex instanceof BackendClientVertex)
						{
							tsEdge.setTag(com.dorratra.introscope.console.thornhill.ui.alert.Messages.getString(
									"EntityName.BackEnd.CallsVia", vertex.getLabel(), headLabel)); //$NON-NLS-1$
						}
					}
				}
			}
		}

		// Grey out all of the nodes that don't show in the primary context
		Set<TSENode> secondaryContextNodes = new HashSet<TSENode>();

		if (isContextHighlightNeeded)
		{
			// Every node and edge is first marked receded and treated as secondary. The primary
			// context members are then restored, so the order of these loops matters.
			for (Iterator<?> nodeIter = graphManager.getMainDisplayGraph().nodes().iterator(); nodeIter.hasNext();)
			{
				TSENode node = (TSENode) nodeIter.next();
				node.setAttribute("Receded", true);
				secondaryContextNodes.add(node);
			}

			for (Iterator<?> edgeIter = graphManager.getMainDisplayGraph().edges().iterator(); edgeIter.hasNext();)
			{
				TSEEdge edge = (TSEEdge) edgeIter.next();
				edge.setAttribute("Receded", true);
			}

			// Draw the primary context in bright colors
			for (TSENode node : primaryContextMemberNodes)
			{
				node.setAttribute("Show_Shadow", true);
				node.setAttribute("Receded", false);
				secondaryContextNodes.remove(node);
			}

			for (TSEEdge edge : primaryContextMemberEdges)
			{
				edge.setAttribute("Receded", false);
				edge.setAttribute("InPrimaryContext", true);
				edge.setAttribute("Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
				edge.setAttribute("Target_Arrow_Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
			}
		}

		// In case of BTM, if not showing secondary context, hide all secondary
		// context components
		if (typeViewer instanceof BusinessMapTypeViewer && !typeViewer.isShowingSecondaryContext())
		{
			// secondaryContextNodes is filled only when context highlighting ran, so otherwise
			// nothing is removed here.
			for (TSENode secondaryContextNode : secondaryContextNodes)
			{
				graphManager.getMainDisplayGraph().remove(secondaryContextNode);
			}
		}

		//Propagate the permissions in to leaf nodes, so that orphan nodes get same permissions as the 
		//parent node.
		propagatePermissionsToEligibleMapEntities(updatedNodeList, tailToEdgeMap, graphManager);

		// Called back-ends are collapsed before the reachability filter, so that retargeted edges
		// and dummy nodes count when walking from the roots.
		processCalledBackends(graphManager, nodeMap, typeViewer);
		configureRootNodes(rootNodes);

		if (isBusinessView)
		{
			configureBTNodes(graphManager);
		}

		configureRootNodes(rootNodes);

		// This must run after every other node removal and retargeting. With no root nodes, for
		// example an application item whose name matches no vertex, every node is unreachable and
		// the map ends up empty.
		filterOutUnreachableNodes(graphManager, rootNodes);

		// The map can become empty only through the filtering and removals above. The disabled
		// view is shown in that case.
		if (graphManager.getMainDisplayGraph().nodes().size() == 0)
		{
			prepareDisabledView(typeViewer, graphManager);
		}

		typeViewer.setNodesToBeAligned(rootNodes);
		typeViewer.setApplications(applications);

		nodeMap.clear();
	}

	/**
	 * Sets the hide and show applications.
	 * 
	 * @param typeViewer The type viewer.
	 * @param appMapGraph The application map graph.
	 * @param backendsToHide Collects the vertices to hide.
	 * @param backendsToShow Collects the vertices to show.
	 */
	private void hideRolledApplications(IDiagrammingTypeViewer typeViewer, AAppMapGraph appMapGraph,
			Set<ABlamePointVertex> backendsToHide, Set<ABlamePointVertex> backendsToShow)
	{
		if (typeViewer instanceof AppMapTypeViewer)
		{
			boolean backendsAdded = false;

			Collection<ABlamePointVertex> vertices0 = appMapGraph.getVertices();
			for (ABlamePointVertex vertex : vertices0)
			{
				if (vertex instanceof ApplicationVertex)
				{
					ApplicationVertex applicationVertex = (ApplicationVertex) vertex;

					Set<String> visibleApplications = ((AppMapTypeViewer) typeViewer).getVisibleApplications();

					String applicationLabel = applicationVertex.getLabel();
					if (!visibleApplications.contains(applicationLabel))
					{
						backendsToHide.add(applicationVertex);
					}

					Collection<BlamePointEdge> edges = applicationVertex.getEdges();
					for (BlamePointEdge edge : edges)
					{
						// Only outgoing edges count, meaning those where this application is the
						// tail.
						if (edge.getTailVertex().equals(applicationVertex))
						{
							ABlamePointVertex headVertex = edge.getHeadVertex();
							ABlamePointVertex tailVertex = edge.getTailVertex();

							// Hide the head vertex only if neither this application nor the head vertex is visible
							String headLabel = headVertex.getLabel();

							// A head vertex is hidden only when neither the application nor the
							// head is visible. A visible application keeps all its callees.
							if (!visibleApplications.contains(applicationLabel) && !visibleApplications.contains(headLabel))
							{
								backendsToHide.add(headVertex);
							}
							else
							{
								// Otherwise the head vertex stays shown
								backendsToShow.add(headVertex);
								backendsAdded = true;
							}
						}
					}
				}
			}

			// If any children of a back-end are being hidden but the back-end is not, the back-end needs to be shown as well to
			// get edges to the child that is still being shown in the map process
			if (backendsAdded)
			{
				// One pass that extends the shown set by one hop from back-end family and client
				// vertices. A head is added only if its tail was already in backendsToShow when
				// that tail was visited.
				Collection<ABlamePointVertex> vertices = appMapGraph.getVertices();
				for (ABlamePointVertex vertex : vertices)
				{
					if (vertex instanceof IBackendFamilyVertex || (vertex instanceof BackendClientVertex))
					{
						ABlamePointVertex backendVertex = vertex;
						Collection<BlamePointEdge> edges = vertex.getEdges();
						for (BlamePointEdge edge : edges)
						{
							if (edge.getTailVertex().equals(backendVertex))
							{
								ABlamePointVertex headVertex = edge.getHeadVertex();
								ABlamePointVertex tailVertex = edge.getTailVertex();
								if (backendsToShow.contains(tailVertex))
								{
									backendsToShow.add(headVertex);
								}

							}
						}
					}
				}
			}

			// Remove any hidden items to be shown from the map
			backendsToHide.removeAll(backendsToShow);
		}
	}

	/**
	 * Gets the node builder for vertex.
	 * 
	 * @param typeViewer The type viewer.
	 * @param vertex The blame point vertex.
	 * 
	 * @return TSENodeBuilder The node builder for the node.
	 */
	private TSNodeBuilder getNodeBuilderForVertex(IDiagrammingTypeViewer typeViewer, ABlamePointVertex vertex)
	{
		TSNodeBuilder builder = null;

		if (vertex instanceof BusinessTransactionVertex)
		{
			builder = typeViewer.getNodeBuilderManager().getBuilder("kShapeNode"); //$NON-NLS-1$

			String layoutDirection = null;
			// "0" is used for the left-to-right layout and "1" for any other layout policy.
			if (typeViewer.getLayoutPolicy().getPolicyName().equals("kLEFT_TO_RIGHT_LAYOUT_POLICY")) //$NON-NLS-1$
			{
				layoutDirection = "0"; //$NON-NLS-1$
			}
			else
			{
				layoutDirection = "1"; //$NON-NLS-1$
			}
			builder.setAttribute("Gradient_Direction", layoutDirection); //$NON-NLS-1$
		}

		// Use the web services shape for backends
		else if ((vertex instanceof IBackendFamilyVertex) || (vertex instanceof BackendClientVertex))
		{
			builder = typeViewer.getNodeBuilderManager().getBuilder("kWebServicesNode"); //$NON-NLS-1$
		}
		else
		{
			builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode"); //$NON-NLS-1$
			// Plain image nodes are not rollable
			builder.setAttribute("CanRoll", false); //$NON-NLS-1$
			builder.setAttribute("IsRollable", false); //$NON-NLS-1$
		}

		// If the map process type is application and if the context is performance, make application as rollable
		if (typeViewer instanceof AppMapTypeViewer && vertex instanceof ApplicationVertex)
		{
			String label = ((ApplicationVertex) vertex).getLabel();
			// hasChildren is true when the application is the tail of at least one edge.
			boolean hasChildren = false;

			Collection<BlamePointEdge> edges = vertex.getEdges();
			for (BlamePointEdge edge : edges)
			{
				if (edge.getTailVertex().equals(vertex))
				{
					hasChildren = true;
				}
			}

			// The three checks below run in order, and a later match replaces the builder picked
			// by an earlier one.
			if (typeViewer.isCollapsingApplications() && !((AppMapTypeViewer) typeViewer).getVisibleApplications().contains(label)
					&& hasChildren)
			{
				builder = typeViewer.getNodeBuilderManager().getBuilder("kRoundNode"); //$NON-NLS-1$
				builder.setAttribute("CanUnroll", true); //$NON-NLS-1$
				builder.setAttribute("IsRollable", true); //$NON-NLS-1$
			}

			if (((AppMapTypeViewer) typeViewer).getHidableApplications().contains(label) && hasChildren)
			{
				builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode"); //$NON-NLS-1$
				builder.setAttribute("Image_Path", DefaultGraphLookAndFeel.kRolledApplicationIcon); //$NON-NLS-1$
				builder.setAttribute("CanRoll", true); //$NON-NLS-1$
				builder.setAttribute("IsRollable", true); //$NON-NLS-1$
			}

			if (!typeViewer.isCollapsingApplications() && hasChildren)
			{
				builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode"); //$NON-NLS-1$
				builder.setAttribute("Image_Path", DefaultGraphLookAndFeel.kRolledApplicationIcon); //$NON-NLS-1$
				builder.setAttribute("CanRoll", true); //$NON-NLS-1$
				builder.setAttribute("IsRollable", true); //$NON-NLS-1$
			}
		}

		return builder;
	}

	/**
	 * Gets the dummyNodeBuilder.
	 * 
	 * @param typeViewer The type viewer.
	 * @param name Not used.
	 * 
	 * @return TSENodeBuilder The node builder for the node.
	 */
	private TSNodeBuilder getDummyNodeBuilder(IDiagrammingTypeViewer typeViewer, String name)
	{
		TSNodeBuilder builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode"); //$NON-NLS-1$

		return builder;
	}

	/**
	 * Sets the application icon on root application nodes, aged or not, and makes them not rollable.
	 * 
	 * @param roots list of root context nodes
	 */
	private void configureRootNodes(List<TSENode> roots)
	{
		// This replaces the icon set in the first pass, using Aged to pick the aged or normal
		// application icon. Roots are made non-rollable.
		for (TSENode node : roots)
		{
			if (node.getUserObject() instanceof ApplicationVertex)
			{
				Boolean isAged = (Boolean) node.getAttributeValue("Aged");

				if ((isAged != null) && isAged)
				{
					node.setAttribute("Image_Path", DefaultGraphLookAndFeel.kAgedApplicationIcon); //$NON-NLS-1$
				}
				else
				{
					node.setAttribute("Image_Path", DefaultGraphLookAndFeel.kApplicationIcon); //$NON-NLS-1$
				}

				node.setAttribute("CanRoll", false); //$NON-NLS-1$
				node.setAttribute("IsRollable", false); //$NON-NLS-1$
			}
		}
	}

	/**
	 * All the nodes in the thornhill graph which cannot be reached by traversing from the root nodes or its children needs to be drop
	 * from showing in the map. This method finds out those nodes and removes them from the graph.
	 * 
	 * @param graphManager the graph manager.
	 * @param roots instance of root node vertices from where graph traversal happens.
	 */
	private void filterOutUnreachableNodes(TSEGraphManager graphManager, List<TSENode> roots)
	{
		Set<TSENode> reachableNodes = new HashSet<TSENode>();

		List<TSENode> reachables = getReachableNodes(graphManager, roots);
		reachableNodes.addAll(reachables);

		List<TSENode> allNodes = graphManager.buildNodes(16);

		// Equal sizes skip the scan entirely.
		if (reachableNodes.size() != allNodes.size())
		{
			for (TSENode node : allNodes)
			{
				if (!reachableNodes.contains(node))
				{
					// Log unreachable node in debug level
					fFeedback.debug(Messages.getString("SummaryAppMapPerspectiveBuilder.DebugUnreachableNode", node.getTagString())); //$NON-NLS-1$
					graphManager.getMainDisplayGraph().remove(node);
				}
			}
		}
	}

	/**
	 * Recursively finds the child nodes reachable from parent.
	 * 
	 * @param graphManager
	 * @param rootNodes
	 *            initially list of root root context nodes or subsequently child of root context nodes
	 * 
	 * @return all the reachable nodes from root nodes
	 */
	private List<TSENode> getReachableNodes(TSEGraphManager graphManager, List<TSENode> rootNodes)
	{
		List<TSENode> children = new ArrayList<TSENode>();

		for (TSENode rootNode : rootNodes)
		{
			// IsReachable stays set on the nodes and stops the walk from revisiting them, which
			// also ends the walk on cycles.
			rootNode.setAttribute("IsReachable", true);
			List<TSEEdge> outEdges = rootNode.buildOutEdges(16);

			for (TSEEdge edge : outEdges)
			{
				TSENode targetNode = (TSENode) edge.getTargetNode();
				// avoid repeated traversal of nodes or while traversal-graph contain cycle
				Boolean isReachable = (Boolean) targetNode.getAttributeValue("IsReachable");

				if ((isReachable == null) || ((isReachable != null) && !isReachable))
				{
					// A target reached from two nodes of the same level can be added twice. The
					// caller's HashSet drops the duplicates.
					children.add(targetNode);
				}
			}
		}

		// will not traverse the same nodes again in recursion
		if (children.size() > 0)
		{
			// The recursion depth grows with the longest path from a root.
			List<TSENode> reachableChildren = getReachableNodes(graphManager, children);
			children.addAll(reachableChildren);
		}

		List<TSENode> reachableNodes = new ArrayList<TSENode>();

		reachableNodes.addAll(rootNodes);
		reachableNodes.addAll(children);

		return reachableNodes;
	}

	/**
	 * Process the backend nodes which have only one outgoing edge or none.
	 * 
	 * @param graphManager TSE graph manager.
	 * @param nodeMap The node map.
	 * @param typeViewer The type viewer.
	 */
	private void processCalledBackends(TSEGraphManager graphManager, final HashMap<ABlamePointVertex, TSENode> nodeMap,
			IDiagrammingTypeViewer typeViewer)
	{
		// Selects the backend family and backend client vertices
		AppMapIterator<ABlamePointVertex> calledBackendsItr = new AppMapIterator<ABlamePointVertex>()
		{
			@Override
			public boolean isSatisfied(ABlamePointVertex item)
			{
				if (((item instanceof IBackendFamilyVertex) || (item instanceof BackendClientVertex)))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};

		Iterator<ABlamePointVertex> itr = calledBackendsItr.iterate(nodeMap.keySet()).iterator();
		while (itr.hasNext())
		{
			ABlamePointVertex calledBackendVertex = itr.next();
			TSENode calledBackendTSNode = nodeMap.get(calledBackendVertex);
			List<TSEEdge> outEdges = calledBackendTSNode.buildOutEdges(1);
			// With exactly one outgoing edge, every caller is pointed straight at that edge's
			// target and the back-end node is removed. Back-ends with two or more outgoing edges
			// are left as they are.
			if (outEdges.size() == 1)
			{
				List<TSEEdge> inEdges = calledBackendTSNode.buildInEdges(1);
				TSEEdge outEdge = outEdges.get(0);

				TSNode targetNode = outEdge.getTargetNode();

				for (TSEEdge inTSEdge : inEdges)
				{
					inTSEdge.setTargetNode(targetNode);

					inTSEdge.setAttribute("Target_Head", 1); //$NON-NLS-1$

					Object userObject = inTSEdge.getUserObject();
					if ((userObject != null) && (userObject instanceof BlamePointEdge))
					{
						BlamePointEdge backendEdge = (BlamePointEdge) userObject;
						typeViewer.getBackendToEdgeMap().put(backendEdge, inTSEdge);
					}
				}

				// remove the called backend node
				graphManager.getMainDisplayGraph().remove(calledBackendTSNode);
			}

			// if the backend node has no outEdge i.e. it is not called
			else if (outEdges.size() == 0)
			{
				List<TSEEdge> inEdges = calledBackendTSNode.buildInEdges(1);

				for (TSEEdge inTSEdge : inEdges)
				{
					Object userObject = inTSEdge.getUserObject();

					if ((userObject != null) && (userObject instanceof BlamePointEdge))
					{
						BlamePointEdge backendEdge = (BlamePointEdge) userObject;
						typeViewer.getBackendToEdgeMap().put(backendEdge, inTSEdge);
					}

					Object backendVertex = calledBackendTSNode.getUserObject();
					if ((backendVertex != null) && (backendVertex instanceof ABlamePointVertex))
					{
						ABlamePointVertex vertex = (ABlamePointVertex) backendVertex;

						// addNode uses the builder currently set on the graph manager, so the
						// builder must be set before the node is added.
						graphManager.setNodeBuilder(getDummyNodeBuilder(typeViewer, "Name"));

						TSNode dummyNode = graphManager.getMainDisplayGraph().addNode();

						Boolean isAged = (Boolean) calledBackendTSNode.getAttributeValue("Aged");

						if (vertex instanceof WebServiceVertex)
						{
							if (isAged)
							{
								dummyNode.setAttribute("Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kAgedDummyWebServiceIcon);
								dummyNode.setAttribute("Aged", true);
								dummyNode.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor); //$NON-NLS-1$
								dummyNode.setAttribute("Background_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kGrayOutColor);
							}
							else
							{
								dummyNode.setAttribute("Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kWebServiceDummyIcon);
								dummyNode.setAttribute("Disabled_Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kDisabledWebServiceIcon);
								dummyNode.setAttribute("Border_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.getBlamePointVertexDefaultBorderColor(vertex));
								dummyNode.setAttribute("Background_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.getBlamePointVertexColor(vertex));

							}
							dummyNode.setTag(((WebServiceVertex) vertex).getFamilyName() + " " + Messages.getString("Map.DummyNode.Suffix")); //$NON-NLS-1$
						}
						else if (vertex instanceof BackendClientVertex)
						{
							if (isAged)
							{
								dummyNode.setAttribute("Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kAgedDummyEJBIcon);
								dummyNode.setAttribute("Aged", true);
								dummyNode.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor); //$NON-NLS-1$
								dummyNode.setAttribute("Background_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kGrayOutColor);
							}
							else
							{
								dummyNode.setAttribute("Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kEJBDummyIcon);
								dummyNode.setAttribute("Disabled_Image_Path", //$NON-NLS-1$
										DefaultGraphLookAndFeel.kDisabledEJBIcon);
								dummyNode.setAttribute("Border_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.getBlamePointVertexDefaultBorderColor(vertex));
								dummyNode.setAttribute("Background_Color", //$NON-NLS-1$
										DefaultGraphLookAndFeel.getBlamePointVertexColor(vertex));
							}
							dummyNode.setTag(vertex.getLabel() + " " + Messages.getString("Map.DummyNode.Suffix"));
						}
						else
						{
							dummyNode.setAttribute("Image_Path", //$NON-NLS-1$
									DefaultGraphLookAndFeel.kWebServiceIcon);
							dummyNode.setAttribute("Disabled_Image_Path", //$NON-NLS-1$
									DefaultGraphLookAndFeel.kDisabledWebServiceIcon);
							dummyNode.setAttribute("Border_Color", //$NON-NLS-1$
									DefaultGraphLookAndFeel.getBlamePointVertexDefaultBorderColor(vertex));
							dummyNode.setAttribute("Background_Color", //$NON-NLS-1$
									DefaultGraphLookAndFeel.getBlamePointVertexColor(vertex));
							dummyNode.setTag(vertex.getLabel() + " " + Messages.getString("Map.DummyNode.Suffix"));
						}

						// Set the interaction enabled
						dummyNode.setAttribute("IsInteractionEnabled", calledBackendTSNode.getAttributeValue("IsInteractionEnabled"));
						// The dummy node takes its aged state and interaction flag from the
						// back-end it replaces.
						dummyNode.setAttribute("Aged", (isAged));

						inTSEdge.setTargetNode(dummyNode);

						inTSEdge.setAttribute("Target_Head", 1); //$NON-NLS-1$
					}
				}

				// Delete the called back-end from the map
				graphManager.getMainDisplayGraph().remove(calledBackendTSNode);
			}
		}
	}

	/**
	 * Sets the permission and interaction attributes of the node of an application, business transaction or external vertex.
	 * 
	 * @param vertex The blame point vertex.
	 * @param node The node for the vertex.
	 */
	private void setNodePermissions(ABlamePointVertex vertex, TSENode node)
	{
		// Set the node attributes for determining interaction capability according to permission set on node
		if ((vertex instanceof ApplicationVertex) || (vertex instanceof BusinessTransactionVertex))
		{
			IApmOwner appOwner = null;

			if (vertex instanceof ApplicationVertex)
			{
				appOwner = ((ApplicationVertex) vertex).getOwner();
			}
			else
			{
				appOwner = ((BusinessTransactionVertex) vertex).getOwner();
			}

			// Interaction is only ever switched on here. A missing attribute means not permitted.
			if ((appOwner instanceof IPermissable) && !((IPermissable) appOwner).getPermission().equals(PermissionType.NONE))
			{
				node.setAttribute("IsPermitted", true);
				node.setAttribute("IsInteractionEnabled", true);
			}

			node.setAttribute("IsApplicationNode", true);
		}

		if (vertex instanceof ExternalVertex)
		{
			// External vertices are always interactive, whatever their owner.
			node.setAttribute("IsInteractionEnabled", true);
		}

	}

	/**
	 * Assign permissions to both the source node and the target node of edges based on the permissions of the tail node.
	 * 
	 * @param tailVertex The tail vertex of the edge.
	 * @param headVertex The head vertex of the edge.
	 * @param tailNode The tail node.
	 * @param headNode The head node.
	 * @param edge The edge.
	 * @param updatedNodeList Collects the head nodes that were enabled.
	 */
	private void setEdgePermissions(ABlamePointVertex tailVertex, ABlamePointVertex headVertex, TSENode tailNode, TSENode headNode,
			TSEEdge edge, ArrayList<TSENode> updatedNodeList)
	{
		// Whether interaction is disabled on a non-application tail node
		boolean isPermissionNone;

		// If it is an application node and permission is not "NONE", update edge and target node and also add it to the updatedNodeList list
		if (tailVertex instanceof ApplicationVertex)
		{
			if ((Boolean) tailNode.getAttributeValue("IsPermitted"))
			{
				edge.setAttribute("IsPermitted", true);
				edge.setAttribute("IsInteractionEnabled", true);

				// Application heads are not enabled or queued here. They keep their own
				// permission.
				if (!(headVertex instanceof ApplicationVertex))
				{
					headNode.setAttribute("IsInteractionEnabled", true);
					updatedNodeList.add(headNode);
				}
			}
		}
		// update edge and target node based on permission of application node and also add it to the updatedNodeList list
		else
		{
			isPermissionNone = ((tailNode.getAttributeValue("IsInteractionEnabled") == null) || !(Boolean) tailNode
					.getAttributeValue("IsInteractionEnabled"));

			if (!isPermissionNone)
			{
				edge.setAttribute("IsInteractionEnabled", true);

				if (!(headVertex instanceof ApplicationVertex))
				{
					headNode.setAttribute("IsInteractionEnabled", true);
					updatedNodeList.add(headNode);
				}
			}
		}
	}

	/**
	 * Add the tsEdge to the ArrayList of the source node.
	 */
	private void updateTailToEdgeMap(TSENode tailTSNode, TSEEdge tsEdge, HashMap<TSENode, ArrayList<TSEEdge>> tailTSNodeToEdgeMap)
	{
		ArrayList<TSEEdge> edgeList = null;
		if (tailTSNodeToEdgeMap.get(tailTSNode) == null)
		{
			edgeList = new ArrayList<TSEEdge>();
			edgeList.add(tsEdge);
			tailTSNodeToEdgeMap.put(tailTSNode, edgeList);
		}
		else
		{
			edgeList = tailTSNodeToEdgeMap.get(tailTSNode);
			edgeList.add(tsEdge);
		}
	}

	private void setConnectorPermissions(TSConnector connector, boolean IsInteractionEnabled)
	{
		// The attribute is only ever set to true, never cleared.
		if (IsInteractionEnabled)
		{
			connector.setAttribute("IsInteractionEnabled", true);
		}
	}

	/**
	 * Propagate interaction permission to the edges, target connectors and target nodes of all edges of the nodes in the updatedNodeList list.
	 */
	private void propagatePermissionsToEligibleMapEntities(ArrayList<TSENode> updatedNodeList,
			HashMap<TSENode, ArrayList<TSEEdge>> tailToEdgeMap, TSEGraphManager graphManager)
	{
		TSENode tsenode;
		TSENode targetNode;
		ArrayList<TSEEdge> edgeList = null;
		TSEEdge edge = null;

		// This is a worklist: the loop re-reads size() each time, so nodes appended below are also
		// visited. A node is appended only after its IsInteractionEnabled is set true, so the same
		// node is not appended twice by this loop and the walk ends.
		for (int index = 0; index < updatedNodeList.size(); index++)
		{
			tsenode = updatedNodeList.get(index);

			edgeList = tailToEdgeMap.get(tsenode);

			for (int edgeIndex = 0; (edgeList != null) && (edgeIndex < edgeList.size()); edgeIndex++)
			{
				edge = edgeList.get(edgeIndex);
				if ((tsenode.getAttributeValue("IsInteractionEnabled") != null)
						&& ((Boolean) tsenode.getAttributeValue("IsInteractionEnabled")))
				{
					edge.setAttribute("IsInteractionEnabled", true);

					if (edge.getTargetConnector() != null)
					{
						edge.getTargetConnector().setAttribute("IsInteractionEnabled", true);
					}

					targetNode = (TSENode) edge.getTargetNode();
					if ((targetNode.getAttributeValue("IsApplicationNode") == null)
							&& !(Boolean) targetNode.getAttributeValue("IsInteractionEnabled"))
					{
						targetNode.setAttribute("IsInteractionEnabled", true);
						updatedNodeList.add(targetNode);
					}
				}

			}

		}

		// Both collections are emptied for the caller once propagation ends.
		updatedNodeList.clear();
		tailToEdgeMap.clear();
	}

	/**
	 * Set a minimum size for the Business Transaction nodes.
	 */
	private void configureBTNodes(TSEGraphManager graphManager)
	{
		List<?> nodes = graphManager.getMainDisplayGraph().getMainDisplayGraph().nodes();
		for (Iterator<?> iter = nodes.iterator(); iter.hasNext();)
		{
			TSENode node = (TSENode) iter.next();

			// Business transaction nodes narrower than 155 are widened to 155. Wider ones are left
			// as they are.
			if ((node.getUserObject() instanceof BusinessTransactionVertex) && (node.getWidth() < 155))
			{
				node.setResizability((short) 0);
				node.setWidth(155);
			}
		}
	}
}
