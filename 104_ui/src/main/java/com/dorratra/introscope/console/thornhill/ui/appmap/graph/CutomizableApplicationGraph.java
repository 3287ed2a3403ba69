/*
 * Application graph that hands custom vertex resolution to a CustomizableGraphHelper.
 * getCustomVertex passes the owners, the APM vertex and its head or tail position to the helper.
 * The helper picks a category for each upper-cased vertex type and calls back here to build
 * application vertices or backend client vertices, or to add custom vertices.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.graph.ApplicationGraph;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;

import java.awt.Color;

/**
 * A graph which describes the relationship between custom vertices.
 * 
 */
class CutomizableApplicationGraph extends ApplicationGraph implements ICustomizableGraph {
	private GraphUserInterface fUserInterface;
	private CustomizableGraphHelper fGraphHelper;
	
	public CutomizableApplicationGraph(GraphUserInterface userInterface) {
		fUserInterface = userInterface;
		fGraphHelper = new CustomizableGraphHelper(this, fUserInterface);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Color getLogicalVertexColor(String vertexType) {
		return fGraphHelper.getLogicalVertexColor(vertexType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogicalVertex getFrontendVertex(IApmOwner nodeOwner, IApmVertex vertex) {
		// Custom frontend types are shown as ordinary application vertices of this graph.
		LogicalVertex logicalVertex = getApplicationVertex(nodeOwner, vertex);
		
		return logicalVertex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogicalVertex getCustomBackendClientVertex(IApmOwner nodeOwner, IApmVertex vertex) {
		LogicalVertex logicalVertex = getBackendClientVertex(nodeOwner, vertex);
		
		return logicalVertex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addCustomVertex(ACustomVertex blameStackVertex) {
		// The helper calls this once for each new backend label or backend family owner name.
		// Later vertices with that label or owner are added to the cached custom vertex instead.
		return addVertex(blameStackVertex); 
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public void teardown() {
		fGraphHelper.teardown();
		super.teardown();
	}

	protected LogicalVertex getCustomVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailVertex) {
		return fGraphHelper.getCustomVertex(edgeOwnerType, edgeOwner, nodeOwner, vertex, head, tailVertex);
	}
}
