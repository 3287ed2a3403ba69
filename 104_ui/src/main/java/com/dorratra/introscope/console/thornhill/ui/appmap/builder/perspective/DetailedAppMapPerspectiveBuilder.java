/*
 * Turns an application map graph into a drawing in a two-pass build. The first pass walks each
 * blame-point vertex, expands it into method/class-level logical vertices and drops those updated
 * before the removal cutoff. It creates a node for each remaining one, nesting application
 * vertices inside one container node per application name, and grays out nodes older than the
 * grayout cutoff. Each drawn logical vertex is recorded in a map. The second pass uses that map to
 * add edges only between drawn nodes, passing permission and interaction flags from tail to head.
 * An empty result falls back to the disabled message view.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IPermissable;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.PermissionType;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BusinessProcessVertex;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.ExternalVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalEdge;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;
import com.dorratra.introscope.appmap.common.graph.SocketVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 *	This class is responsible for the detailed view of an application map graph
 */
public class DetailedAppMapPerspectiveBuilder extends APerspectiveBuilder {
	
	public DetailedAppMapPerspectiveBuilder(IModuleFeedbackChannel feedback, PreferencesManager prefMgr){
		super(feedback, prefMgr);	
	}
	
	// builds it using the app map graph
	public void buildPerspective(final IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager, AAppMapGraph appMapGraph, final long grayoutTime, final long removalTime){
		
		// With nothing to draw, the disabled view picks its message from the selection state: no
		// selection, initial retrieval still running, or an empty map.
		if ((appMapGraph == null) || (appMapGraph.getVertices().size() == 0)) {
			prepareDisabledView(typeViewer, graphManager);
			return;
		}
	 	
		// The message views turn map interactions off, so a real build has to turn them back on
		// first.
		typeViewer.setInteractionPolicy("kDEFAULT_INTERACTION_POLICY");
	 	typeViewer.getToolBarManager().setEnableMapInteractions(true);
	 	
	 	boolean highlight = false;
	 	String ownerName = "";
	    IThornhillItem thornillItem = typeViewer.getSelectedItem();
	    // Business views include external vertices. Only a selected business transaction
	    // highlights edges, for the owner found from the agent metric prefix starting at segment
	    // 1.
	    boolean isBusinessView = (thornillItem instanceof ThornhillBusinessProcess) || (thornillItem instanceof ThornhillBusinessTransaction);
	    if (thornillItem instanceof ThornhillBusinessTransaction){
	    	highlight = true;
	    	ownerName = ((ThornhillBusinessTransaction)thornillItem).getAgentMetricPrefix().getPrefixStringStartingWithSegmentN(1);
	    }
	    
	    // Example with end time 10,000, grayout 3,000 and removal 5,000 on a non-live range: the
	    // grayout cutoff is 7,000 and the removal cutoff is 5,000. A vertex updated at 6,000 is
	    // drawn but grayed. Live ranges measure both cutoffs from the current clock time instead.
	    long historicalRangeEndTime = typeViewer.getHistoricalRange().getEndTime();
	    long grayoutCutoffTime = historicalRangeEndTime - grayoutTime;
	    long removalCutoffTime = Long.MAX_VALUE;
	    if (typeViewer.getHistoricalRange().isLive()) {
			long emTime = ClockManager.currentTimeMillis();
			removalCutoffTime = emTime - removalTime;
			grayoutCutoffTime = emTime - grayoutTime;
		}
		else {
			removalCutoffTime = historicalRangeEndTime - removalTime;
		}    
	    
	 	// nodeMap holds only logical vertices that actually got a node, which is what limits the
	 	// edge pass to drawn endpoints. appNameToNodeMap lets application vertices that share an
	 	// owner name reuse one container.
	 	HashMap<LogicalVertex,TSENode> nodeMap = new HashMap<LogicalVertex,TSENode>();
	 	HashMap<String, TSENode> appNameToNodeMap = new HashMap<String, TSENode>();
        // Clears any previous map or message node before rebuilding into the same manager.
        graphManager.emptyTopology();
        
        TSEGraph targetGraph = (TSEGraph)graphManager.getMainDisplayGraph();
        
        for (ABlamePointVertex vertex : appMapGraph.getVertices()){
        	
        	// The builder is chosen per blame-point vertex, so every node created for it,
        	// including a new application container, uses that builder.
        	graphManager.setNodeBuilder(getNodeBuilderForVertex(typeViewer, vertex));
        	
 			// skip business process vertices, external vertices outside a business view and orphan sockets
 			if ((vertex instanceof BusinessProcessVertex)
 			|| ((vertex instanceof ExternalVertex) && !isBusinessView)
 			|| ((vertex instanceof SocketVertex) && ((SocketVertex)vertex).isOrphan())){
 				continue;
 			}

        	// Each blame-point vertex may yield several logical vertices, and each may become its
        	// own node.
        	Collection<LogicalVertex> logicalVertices = vertex.getVertices(HierarchyLevel.METHOD_CLASS);
 			for (LogicalVertex logicalVertex : logicalVertices) {
        		
        		Date updateDate = logicalVertex.getUpdateDate();
        		String vertexType = logicalVertex.getVertexType().getName();
        		TSENode node = null;

                // remove nodes that aren't required
        		if ((updateDate == null) || (updateDate.getTime() < removalCutoffTime)) {
        			// Logical vertices with no update date, or older than the removal cutoff, get
        			// no node and so never appear in nodeMap or in the edge pass.
        			continue;
        		}

        		String tag = "";
        		
        		if (vertex instanceof ApplicationVertex) {
        			String appName = ((ApplicationVertex) vertex).getOwner().getName();
        			tag = Messages.getString("DetailedAppMapPerspectiveBuilder.TSENodeTag", appName);
        			
        			//Create a container node
        			TSENode appNode = (appNameToNodeMap.get(appName));
        			if (appNode == null){
        				// The container goes into the main display graph. Its new child graph then
        				// becomes targetGraph, so this application's nodes are nested inside it.
        				appNode = (TSENode)targetGraph.addNode();
        				appNode.setTag(appName);
        				appNode.setResizability(3);
        				appNode.setAttribute("Expanded_Show_Summary", false);
        				appNode.setAttribute("Expanded_Text_Font", "SansSerif-bold-10"); 
        				
        				targetGraph = (TSEGraph)graphManager.addGraph();
        				appNode.setChildGraph(targetGraph);
            			appNameToNodeMap.put(appName, appNode);
            			TSENestingManager.expand(appNode);
        			}
        			else {
        				// A later vertex for an already-seen application adds its nodes to that
        				// application's existing child graph.
        				targetGraph = (TSEGraph)appNode.getChildGraph();
        			}
        			
                	node = (TSENode)targetGraph.addNode();
                	node.setUserObject(logicalVertex);
                	node.setAttribute("IsApplicationVertex", true);
                	// Only application nodes get permission flags from their owner here; other
                	// nodes may get interaction enabled later through their incoming edges.
                	setNodePermissions(vertex, node);
        		} 
        		else if ("BusinessProcess".equalsIgnoreCase(vertexType)) {
        			// Logical vertices of type BusinessProcess are logged at debug level and
        			// skipped, so edges touching them are dropped.
        			fFeedback.debug(Messages.getString("DetailedAppMapPerspectiveBuilder.DebugIgnoreVertex", logicalVertex));
        			continue;
        		}
        		else if (vertex instanceof IBackendFamilyVertex){
        			node = (TSENode)targetGraph.addNode();
                	node.setUserObject(logicalVertex);
        		}
        		else {
        			// Vertices that are neither application nor backend family get no user object
        			// but are always interactive.
        			node = (TSENode)targetGraph.addNode();
            		node.setAttribute("IsInteractionEnabled", true);
        		}
        		
        		node.setAttribute("Image_Path", DefaultGraphLookAndFeel.getLogicalVertexDefaultIcon(vertex));
 				node.setAttribute("Background_Color", DefaultGraphLookAndFeel.getLogicalVertexColor(logicalVertex, appMapGraph));
                    
                // Vertex type names are matched case-insensitively. Any unmatched type keeps the
                // default localized label, and the tag becomes the vertex label, a space, then
                // that label.
                String type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertextTypeDefault");
                if ("Servlet".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeServlet");
                }
                else if ("EJB".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeEJB");
                }
                else if ("EJB-CLIENT".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeEJBClient");
                }
                else if ("Database".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeDatabase");
                }
                else if ("Socket".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeSocket");
                }
                else if ("WebService".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeWebService");
                }
                else if ("JMSServer".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeJMSServer");
                } 
                else if ("External".equalsIgnoreCase(vertexType)){
                    type = Messages.getString("DetailedAppMapPerspectiveBuilder.VertexTypeExternal");
                }
                        
                tag = logicalVertex.getLabel()+ " " + type;
      			node.setTag(tag);
 				    
 				// The grayout check runs only on vertices that passed the removal check, so a node
 				// is drawn either grayed or in its normal color.
 				if (updateDate.getTime() < grayoutCutoffTime){
 					//gray out node
 					node.setAttribute("Background_Color", DefaultGraphLookAndFeel.kGrayOutColor);
 				}
 				else {
 					//set normal color
 					node.setAttribute("Background_Color", DefaultGraphLookAndFeel.getLogicalVertexColor(logicalVertex, appMapGraph));
 				}		
 				
 				nodeMap.put(logicalVertex, node);
 			}
        	
        	// Resets the target to the main graph so the next blame-point vertex does not land
        	// inside this application's container. It also leaves the main graph as the target for
        	// the edge pass.
        	targetGraph = (TSEGraph)graphManager.getMainDisplayGraph();
        }    
        
        // add edges to graph
        Set<LogicalVertex> logicalVertices = nodeMap.keySet();
        for (LogicalVertex logicalVertex : logicalVertices) {
        	TSENode tailNode = nodeMap.get(logicalVertex);
        	Collection<LogicalEdge> edges = logicalVertex.getEdges();
        	for (LogicalEdge edge : edges){
        		TSENode headNode = nodeMap.get(edge.getHeadVertex());
        		// Edges whose head was skipped or filtered out are dropped rather than creating
        		// dangling nodes.
        		if ((tailNode != null ) && (headNode != null)){
        			TSEdge tsEdge = targetGraph.addEdge(tailNode, headNode);
        			tsEdge.setUserObject(edge);
        
        			setEdgePermissions(tailNode, tsEdge, headNode);
        			tsEdge.setAttribute("Color", DefaultGraphLookAndFeel.kEdgeColor);
        			// Highlighting applies only in a business transaction view, and only to edges
        			// owned by the transaction's owner prefix.
        			if (highlight && edge.isOwner(ownerName)){
        				tsEdge.setAttribute("Color", DefaultGraphLookAndFeel.fkEdgeHighlightColor);
        			}
        		}
        	}	
        }

        // if there is no data for this situation then render it as if disabled
        if (graphManager.getMainDisplayGraph().nodes().size() == 0){
			prepareDisabledView(typeViewer, graphManager);
		}
        
        nodeMap.clear();
	}
	
	/**
	 * Business transactions get shape nodes and every other vertex gets image nodes. Rolling is
	 * turned off on the shared builder before each use.
	 */
	private TSNodeBuilder getNodeBuilderForVertex(IDiagrammingTypeViewer typeViewer, ABlamePointVertex vertex) {
		TSNodeBuilder builder;
		
		if (vertex instanceof BusinessTransactionVertex){
			builder = typeViewer.getNodeBuilderManager().getBuilder("kShapeNode");
		}
		else if ((vertex instanceof IBackendFamilyVertex)|| (vertex instanceof BackendClientVertex)){
			builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode");
		}
		else {
			builder = typeViewer.getNodeBuilderManager().getBuilder("kImageNode");
		}
		builder.setAttribute("CanRoll", false);
		builder.setAttribute("IsRollable", false);
		return builder;
		
	}
	
	/**
	 * Assumes an ApplicationVertex. A permissable owner with any permission other than NONE marks
	 * the node as permitted and interactive; otherwise the node keeps what its builder set.
	 */
	private void setNodePermissions(ABlamePointVertex vertex, TSENode node){
		IApmOwner appOwner = ((ApplicationVertex)vertex).getOwner();
		if (appOwner instanceof IPermissable){
			if (!((IPermissable)appOwner).getPermission().equals(PermissionType.NONE)){
				node.setAttribute("IsPermitted", true);
				node.setAttribute("IsInteractionEnabled", true);
			}
		}
	}
	
	/**
	 * A permitted tail makes the edge permitted and interactive; a tail that is only interactive
	 * makes the edge interactive. In both cases a non-application head becomes interactive too, so
	 * a permitted application calling a database makes the database node clickable. Application
	 * heads keep the flags from their own owner.
	 */
	private void setEdgePermissions(TSENode tailNode, TSEdge tsEdge, TSENode headNode){
		boolean isApplicationVertex = false;
		// Only application nodes carry this attribute, so its absence means the head is not an
		// application vertex.
		if (headNode.getAttributeValue("IsApplicationVertex") != null){
			isApplicationVertex = (Boolean)headNode.getAttributeValue("IsApplicationVertex");
		}

		if ((Boolean)tailNode.getAttributeValue("IsPermitted")){
			tsEdge.setAttribute("IsPermitted", true);
			tsEdge.setAttribute("IsInteractionEnabled", true);
			
			if (!isApplicationVertex){
				headNode.setAttribute("IsInteractionEnabled", true);
			}
		}
		else if ((Boolean)tailNode.getAttributeValue("IsInteractionEnabled")){
			tsEdge.setAttribute("IsInteractionEnabled", true);
			
			if (!isApplicationVertex){
				headNode.setAttribute("IsInteractionEnabled", true);
			}
		}
		
	}
}
