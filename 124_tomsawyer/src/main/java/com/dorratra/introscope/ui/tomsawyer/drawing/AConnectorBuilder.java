/*
 * Base for connector builders: buildConnector adds a new connector to the given node, runs the
 * subclass's geometric and then graphical attribute hooks on it, and returns it. The builder type
 * is fixed as "Connector".
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.drawing.TSDNode;

import java.util.Map;

abstract public class AConnectorBuilder extends ADrawingObjectBuilder<TSConnector>
{

	public AConnectorBuilder(String name)
	{
		super("Connector", name);
	}

	public TSConnector buildConnector(TSDNode tsNode, Map<String, Object> attributeMap)
	{
		TSConnector connector = assingGraphicalAttributes(assignGeometricAttributes(tsNode.addConnector(), attributeMap), attributeMap);
		return connector;
	}

}
