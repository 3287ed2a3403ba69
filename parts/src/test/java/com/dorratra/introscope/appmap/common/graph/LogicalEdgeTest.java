package com.dorratra.introscope.appmap.common.graph;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import com.dorratra.apm.model.data.impl.VertexType;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import org.junit.Test;

/**
 * A blame point edge keeps its logical edges in a set, one for each pair of vertices.
 */
public class LogicalEdgeTest {

	@Test
	public void twoEdgesBetweenTheSameVerticesAreOneInASet() {
		LogicalVertex tail = new LogicalVertex("ShopServlets$MenuServlet|service", HierarchyLevel.METHOD_CLASS, new VertexType("Frontend"), null);
		LogicalVertex head = new LogicalVertex("ShopServlets$Menu|list", HierarchyLevel.METHOD_CLASS, new VertexType("Component"), null);
		assertEquals(1, new HashSet<LogicalEdge>(Arrays.asList(new LogicalEdge(tail, head), new LogicalEdge(tail, head))).size());
	}
}
