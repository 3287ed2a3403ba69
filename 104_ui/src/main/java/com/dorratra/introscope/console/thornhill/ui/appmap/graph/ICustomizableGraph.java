/*
 * Declares a graph that builds logical vertices for front ends and custom backend clients from an
 * owner and vertex model, accepts custom vertices and gives a color per type.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;

import java.awt.Color;

public interface ICustomizableGraph {

    public LogicalVertex getFrontendVertex(IApmOwner owner, IApmVertex vertexModel);

    public LogicalVertex getCustomBackendClientVertex(IApmOwner owner, IApmVertex vertexModel);

    public boolean addCustomVertex(ACustomVertex wilyVertex);

    public Color getLogicalVertexColor(String type);

}
