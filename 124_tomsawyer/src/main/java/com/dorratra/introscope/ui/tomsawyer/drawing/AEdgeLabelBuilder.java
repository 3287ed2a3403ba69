/*
 * Base for edge label builders: buildEdgeLabel adds a label to the given edge and runs the
 * geometric, then graphical, attribute hooks on it.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSEdgeLabel;

import java.util.Map;

abstract public class AEdgeLabelBuilder extends ADrawingObjectBuilder<TSEdgeLabel>
{

	public AEdgeLabelBuilder(String name)
	{
		super("EdgeLabel", name);
	}

	public TSEdgeLabel buildEdgeLabel(TSDEdge edge, Map<String, Object> attributeMap)
	{
		return assingGraphicalAttributes(assignGeometricAttributes(edge.addLabel(), attributeMap), attributeMap);
	}

}
