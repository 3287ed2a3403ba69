/*
 * Base for graph manager builders: buildGraphManager creates a new TSEGraphManager, runs the
 * geometric and then graphical hooks, and returns that manager, ignoring the hooks' return values.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

import java.util.Map;

public abstract class AGraphManagerBuilder extends ADrawingObjectBuilder<TSGraphManager>
{

	public AGraphManagerBuilder(String name)
	{
		super("GraphManager", name);
	}

	public TSGraphManager buildGraphManager(Map<String, Object> attributeMap)
	{
		TSEGraphManager graphManager = new TSEGraphManager();
		assignGeometricAttributes(graphManager, attributeMap);
		assingGraphicalAttributes(graphManager, attributeMap);
		return graphManager;
	}

}
