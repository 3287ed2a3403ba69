/*
 * Base for connector label builders: buildConnectorLabel adds a label to the given connector,
 * applies the geometric and then graphical attributes from the map, and returns the label.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.drawing.TSConnectorLabel;

import java.util.Map;

abstract public class AConnectorLabelBuilder extends ADrawingObjectBuilder<TSConnectorLabel>
{

	public AConnectorLabelBuilder(String name)
	{
		super("ConnectorLabel", name);
	}

	public TSConnectorLabel buildConnectorLabel(TSConnector connector, Map<String, Object> attributeMap)
	{
		return assingGraphicalAttributes(assignGeometricAttributes(connector.addLabel(), attributeMap), attributeMap);
	}

}
