/*
 * Base for edge builders: buildEdge has the graph manager add an edge from source to target, then
 * applies geometric and then graphical attributes from the map and returns the edge.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graph.TSNode;

import java.util.Map;

abstract public class AEdgeBuilder extends ADrawingObjectBuilder<TSEdge>
{

	public AEdgeBuilder(String name)
	{
		super("Edge", name);
	}

	public TSEdge buildEdge(TSGraphManager tsGraphManager, TSNode source, TSNode target, Map<String, Object> attributeMap)
	{
		return assingGraphicalAttributes(assignGeometricAttributes(tsGraphManager.addEdge(source, target), attributeMap), attributeMap);
	}

}
