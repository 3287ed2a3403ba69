/*
 * Base for node label builders: buildNodeLabel adds a label to the node, runs the geometric and
 * then graphical hooks on it, and returns the label, ignoring the hooks' return values.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.drawing.TSNodeLabel;

import java.util.Map;

abstract public class ANodeLabelBuilder extends ADrawingObjectBuilder<TSNodeLabel>
{

	public ANodeLabelBuilder(String name)
	{
		super("NodeLabel", name);
	}

	public TSNodeLabel buildNodeLabel(TSDNode node, Map<String, Object> attributeMap)
	{
		TSNodeLabel tsNodeLabel = node.addLabel();
		assignGeometricAttributes(tsNodeLabel, attributeMap);
		assingGraphicalAttributes(tsNodeLabel, attributeMap);
		return tsNodeLabel;
	}

}
