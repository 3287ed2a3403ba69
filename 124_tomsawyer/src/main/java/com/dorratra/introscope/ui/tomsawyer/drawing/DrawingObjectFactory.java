/*
 * Creates Tom Sawyer graph objects by handing each request to a builder registered for that kind
 * of object. Each inject method checks that the builder's getType matches its kind and stores it
 * under its getName. Each create method looks up its type or name argument in the matching map and
 * passes the remaining arguments to that builder. The constructor leaves all nine maps empty, so
 * builders must be injected before any create call can succeed. A create call whose key has no
 * builder returns null, except createGraphManager, which falls back to a new TSEGraphManager.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.drawing.TSConnectorLabel;
import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.drawing.TSEdgeLabel;
import com.tomsawyer.drawing.TSNodeLabel;
import com.tomsawyer.drawing.TSPEdge;
import com.tomsawyer.drawing.TSPNode;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.dorratra.introscope.ui.tomsawyer.KTSFactoryConstants;

import java.util.HashMap;
import java.util.Map;

public class DrawingObjectFactory implements IDrawingObjectFactory, KTSFactoryConstants {

    /**
     * Each map is keyed by the builder's getName value, which is the string later passed to the
     * matching create method; a HashMap holds at most one builder per name.
     */
    private HashMap<String, ANodeBuilder>          nodeBuilders;
    private HashMap<String, ANodeLabelBuilder>     nodeLabelBuilders;
    private HashMap<String, AEdgeBuilder>          edgeBuilders;
    private HashMap<String, AEdgeLabelBuilder>     edgeLabelBuilders;
    private HashMap<String, APathNodeBuilder>      pathNodeBuilders;
    private HashMap<String, AConnectorBuilder>     connectorBuilders;
    private HashMap<String, AConnectorLabelBuilder> connectorLabelBuilders;
    private HashMap<String, AGraphBuilder>         graphBuilders;
    private HashMap<String, AGraphManagerBuilder>  graphManagerBuilders;

    public DrawingObjectFactory() {
        //init collections
        nodeBuilders = new HashMap<String, ANodeBuilder>();
        nodeLabelBuilders = new HashMap<String, ANodeLabelBuilder>();
        edgeBuilders = new HashMap<String, AEdgeBuilder>();
        edgeLabelBuilders = new HashMap<String, AEdgeLabelBuilder>();
        pathNodeBuilders = new HashMap<String, APathNodeBuilder>();
        connectorBuilders = new HashMap<String, AConnectorBuilder>();
        connectorLabelBuilders = new HashMap<String, AConnectorLabelBuilder>();
        graphBuilders = new HashMap<String, AGraphBuilder>();
        graphManagerBuilders = new HashMap<String, AGraphManagerBuilder>();
        // initDefaultBuilders has an empty body, so no builder is registered until an inject
        // method is called.
        initDefaultBuilders();
    }

    private void initDefaultBuilders() {
    }

    /**
     * Returns null when no connector builder is registered under type, so callers must check the
     * result; otherwise the builder's connector is returned as it is.
     */
    public TSConnector createConnector( String type, TSDNode drawingNode, Map<String, Object> attributes ) {
        AConnectorBuilder builder = connectorBuilders.get(type);
        TSConnector connector = null;
        if(builder != null){
            connector= builder.buildConnector(drawingNode, attributes);
        }
        return connector;
    }

    /**
     * The lookup key here is the builder name, and a missing builder gives a null label.
     */
    public TSConnectorLabel createConnectorLabel( String name, TSConnector targetConnector, Map<String, Object> attributes ) {
        AConnectorLabelBuilder builder = connectorLabelBuilders.get(name);
        TSConnectorLabel label = null;
        if(builder != null){
            label = builder.buildConnectorLabel(targetConnector, attributes);
        }
        return label;
    }

    /**
     * The edge is built from fromNode to toNode through graphManager; an unregistered type such as
     * an empty string yields null rather than an exception.
     */
    public TSEdge createEdge( String type, TSGraphManager graphManager, TSNode fromNode, TSNode toNode, Map<String, Object> attributes ) {
        AEdgeBuilder builder = edgeBuilders.get(type);
        TSEdge edge = null;
        if(builder != null){
            edge = builder.buildEdge(graphManager, fromNode, toNode, attributes);
        }
        return edge;
    }

    public TSEdgeLabel createEdgeLabel( String name, TSDEdge  targetEdge, Map<String, Object> attributes ) {
        AEdgeLabelBuilder builder = edgeLabelBuilders.get(name);
        TSEdgeLabel label = null;
        if(builder != null){
            label = builder.buildEdgeLabel(targetEdge, attributes);
        }
        return label;
    }

    /**
     * As with nodes and edges, a missing graph builder makes this return null, not an empty graph.
     */
    public TSGraph createGraph( String type, TSGraphManager graphManager, Map<String, Object> attributes ) {
        AGraphBuilder builder = graphBuilders.get(type);
        TSGraph graph = null;
        if(builder != null){
            graph = builder.buildGraph(graphManager, attributes);
        }
        return graph;
    }

    public TSGraphManager createGraphManager( String type, Map<String, Object> attributes ) {
        AGraphManagerBuilder builder = graphManagerBuilders.get(type);
        // Unlike the other create methods this never returns null for a key without a builder: a
        // TSEGraphManager is constructed first and returned when the lookup misses, and when a
        // builder exists that instance is discarded and the builder's result is returned instead.
        TSEGraphManager graphManager = new TSEGraphManager();
        if(builder != null){
            return builder.buildGraphManager(attributes);
        }
        return graphManager;
    }

    /**
     * The new node belongs to parentGraph through the builder; with no builder registered under
     * type the result is null.
     */
    public TSNode createNode( String type, TSGraph parentGraph, Map<String, Object> attributes ) {
        ANodeBuilder builder = nodeBuilders.get(type);
        TSNode node = null;
        if(builder != null){
            node = builder.buildNode(parentGraph, attributes);
        }
        return node;
    }

    public TSNodeLabel createNodeLabel( String name, TSDNode targetNode, Map<String, Object> attributes ) {
        ANodeLabelBuilder builder = nodeLabelBuilders.get(name);
        TSNodeLabel label = null;
        if(builder != null){
            label = builder.buildNodeLabel(targetNode, attributes);
        }
        return label;
    }

    /**
     * The point, drawing edge and path edge all go to the builder unchanged; an unknown name
     * yields null.
     */
    public TSPNode createPathNode( String name, TSDEdge drawingEdge, TSPEdge pathEdge, TSConstPoint point, Map<String, Object> attributes ) {
        APathNodeBuilder builder = pathNodeBuilders.get(name);
        TSPNode node = null;
        if(builder != null){
            node = builder.buildPathNode(drawingEdge, pathEdge, point, attributes);
        }
        return node;
    }

    /**
     * Throws IllegalArgumentException when the builder reports a type other than Connector; a null
     * builder passes this check and then fails with NullPointerException at getName.
     */
    public void injectConnectorBuilder( AConnectorBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("Connector"))
            throw new IllegalArgumentException();
        connectorBuilders.containsKey(builder.getName());
        // put replaces any builder already stored under the same name, so the last one injected
        // wins; injecting two builders both named Default leaves only the second.
        connectorBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract as injectConnectorBuilder, with ConnectorLabel as the required type.
     */
    public void injectConnectorLabelBuilder( AConnectorLabelBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("ConnectorLabel"))
            throw new IllegalArgumentException();
        connectorLabelBuilders.containsKey(builder.getName());
        connectorLabelBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with Edge as the required type.
     */
    public void injectEdgeBuilder( AEdgeBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("Edge"))
            throw new IllegalArgumentException();
        edgeBuilders.containsKey(builder.getName());
        edgeBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with EdgeLabel as the required type.
     */
    public void injectEdgeLabelBuilder( AEdgeLabelBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("EdgeLabel"))
            throw new IllegalArgumentException();
        edgeLabelBuilders.containsKey(builder.getName());
        edgeLabelBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with Graph as the required type.
     */
    public void injectGraphBuilder( AGraphBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("Graph"))
            throw new IllegalArgumentException();
        graphBuilders.containsKey(builder.getName());
        graphBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with GraphManager as the required type; a builder stored here replaces the
     * TSEGraphManager fallback for its name.
     */
    public void injectGraphManagerBuilder( AGraphManagerBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("GraphManager"))
            throw new IllegalArgumentException();
        graphManagerBuilders.containsKey(builder.getName());
        graphManagerBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with Node as the required type.
     */
    public void injectNodeBuilder( ANodeBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("Node"))
            throw new IllegalArgumentException();
        nodeBuilders.containsKey(builder.getName());
        nodeBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with NodeLabel as the required type.
     */
    public void injectNodeLabelBuilder( ANodeLabelBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("NodeLabel"))
            throw new IllegalArgumentException();
        nodeLabelBuilders.containsKey(builder.getName());
        nodeLabelBuilders.put(builder.getName(), builder);
    }

    /**
     * Same contract, with PathNode as the required type.
     */
    public void injectPathNodeBuilder( APathNodeBuilder builder ) {
        if (builder != null &&
            !builder.getType().equals("PathNode"))
            throw new IllegalArgumentException();
        pathNodeBuilders.containsKey(builder.getName());
        pathNodeBuilders.put(builder.getName(), builder);
    }
}
