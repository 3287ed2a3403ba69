/*
 * Declares a factory that creates Tom Sawyer graph managers, graphs, nodes, edges, labels,
 * connectors and path nodes from a string key plus an attribute map. It also declares methods to
 * register the builders those create calls rely on.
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

import java.util.Map;

/**
 * In DrawingObjectFactory the first String parameter of each create method selects the builder
 * registered under that name, and a name with no builder yields null, except in
 * createGraphManager.
 */
public interface IDrawingObjectFactory {
//	Node Factory Methods	
	public TSNode createNode(String type, TSGraph parentGraph, Map<String, Object> attributes);
	/**
	 * Labels attach to drawing objects, so the targets here are TSDNode, TSDEdge and TSConnector
	 * rather than the plain graph types.
	 */
	public TSNodeLabel createNodeLabel(String type, TSDNode target, Map<String, Object> attributes);	
//	Edge Factory Methods.
	public TSEdge createEdge(String type, TSGraphManager graphManager, TSNode sourceNode, TSNode targetNode, Map<String, Object> attributes);
	public TSEdgeLabel createEdgeLabel(String type, TSDEdge edge, Map<String, Object> attributes);
//	Connector Factory Methods.
	public TSConnector createConnector(String type, TSDNode parentNode, Map<String, Object> attributes);
	public TSConnectorLabel createConnectorLabel(String type, TSConnector connector, Map<String, Object> attributes);	
	/**
	 * Takes both the drawing edge and one of its path edges, plus the point where the path node is
	 * placed.
	 */
	public TSPNode createPathNode(String type, TSDEdge parentEdge, TSPEdge parentPathEdge, TSConstPoint point, Map<String, Object> attributes);
//	Graph Factory Methods
	public TSGraph createGraph(String type, TSGraphManager graphManager, Map<String, Object> attributes);
	/**
	 * Takes no parent object, unlike createGraph, which needs a graph manager to build into.
	 */
	public TSGraphManager createGraphManager(String type, Map<String, Object> attributes);	
//	Methods for injecting new builders to this factory.
	public void injectNodeBuilder(ANodeBuilder builder);
	public void injectNodeLabelBuilder(ANodeLabelBuilder builder);
	public void injectEdgeBuilder(AEdgeBuilder builder);
	public void injectEdgeLabelBuilder(AEdgeLabelBuilder builder);
	public void injectConnectorBuilder(AConnectorBuilder builder);
	public void injectConnectorLabelBuilder(AConnectorLabelBuilder builder);
	public void injectPathNodeBuilder(APathNodeBuilder builder);
	public void injectGraphBuilder(AGraphBuilder builder);
	public void injectGraphManagerBuilder(AGraphManagerBuilder builder);
}
