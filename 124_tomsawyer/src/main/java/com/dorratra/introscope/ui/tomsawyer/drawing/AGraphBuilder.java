/*
 * Base for graph builders: buildGraph has the manager add a new graph, then applies geometric and
 * then graphical attributes from the map.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSGraphManager;

import java.util.Map;

abstract public class AGraphBuilder extends ADrawingObjectBuilder<TSGraph>
{

	public AGraphBuilder(String name)
	{
		super("Graph", name);
	}

	public TSGraph buildGraph(TSGraphManager tsGraphManager, Map<String, Object> attributeMap)
	{
		return assingGraphicalAttributes(assignGeometricAttributes(tsGraphManager.addGraph(), attributeMap), attributeMap);
	}
}
