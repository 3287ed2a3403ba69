/*
 * Base for path node builders: each build method adds a path node to an edge at a point on the
 * given path edge, runs the geometric and then graphical hooks, and returns the new path node.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSPEdge;
import com.tomsawyer.drawing.TSPNode;
import com.tomsawyer.drawing.geometry.TSConstPoint;

import java.util.Map;

abstract public class APathNodeBuilder extends ADrawingObjectBuilder<TSPNode>
{

	public APathNodeBuilder(String name)
	{
		super("PathNode", name);
	}

	public TSPNode buildPathNode(TSDEdge edge, TSPEdge tsPEdge, TSConstPoint localSpacePoint, Map<String, Object> attributeMap)
	{
		TSPNode tspNode = edge.addPathNode(tsPEdge, localSpacePoint);
		assignGeometricAttributes(tspNode, attributeMap);
		assingGraphicalAttributes(tspNode, attributeMap);
		return tspNode;
	}

	/**
	 * Same steps as buildPathNode, except that the node is created with addLocalPathNode instead
	 * of addPathNode.
	 */
	public TSPNode buildLocalPathNode(TSDEdge edge, TSPEdge tsPEdge, TSConstPoint localSpacePoint, Map<String, Object> attributeMap)
	{
		TSPNode tspNode = edge.addLocalPathNode(tsPEdge, localSpacePoint);
		assignGeometricAttributes(tspNode, attributeMap);
		assingGraphicalAttributes(tspNode, attributeMap);
		return tspNode;
	}
}
