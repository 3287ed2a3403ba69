/*
 * Checks processCalledBackends on a graph where one back-end node has two callers and calls
 * nothing. The viewer proxy returns the shared builder manager for getNodeBuilderManager and one
 * backend-to-edge map for every other call. The method is reached by reflection and is given the
 * graph, a map from the back-end's vertex to its node, and the viewer. Afterwards each caller must
 * keep an edge of its own and the back-end node must be gone.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

/**
 * The summary map replaces a called back-end that calls nothing by a dummy node for each caller.
 */
public class SummaryAppMapPerspectiveBuilderTest {

	@Test
	public void aBackendCalledByTwoNodesKeepsTheEdgesOfBoth() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test");
		final NodeBuilderManager builders = NodeBuilderManager.getInstance(new ImageBroker(feedback));
		final HashMap<Object, Object> backendToEdgeMap = new HashMap<Object, Object>();
		IDiagrammingTypeViewer viewer = (IDiagrammingTypeViewer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDiagrammingTypeViewer.class },
				(proxy, method, args) -> method.getName().equals("getNodeBuilderManager") ? builders : backendToEdgeMap);

		TSEGraphManager graphManager = new TSEGraphManager();
		// Sets the builder the graph manager uses for the nodes it creates from here on. It comes
		// from the same manager the viewer proxy returns.
		graphManager.setNodeBuilder(builders.getBuilder(NodeBuilderManager.kWEB_SERVICES_NODE_NAME));
		TSENode backend = (TSENode) graphManager.getMainDisplayGraph().addNode();
		// The BackendClientVertex is both the node's user object and the key in nodeMap, so either
		// lookup reaches the same node.
		ABlamePointVertex vertex = new BackendClientVertex();
		backend.setUserObject(vertex);
		// Two separate caller nodes each get one edge into the back-end, which has no outgoing
		// edge. That gives three nodes and two edges before the call.
		graphManager.getMainDisplayGraph().addEdge(graphManager.getMainDisplayGraph().addNode(), backend);
		graphManager.getMainDisplayGraph().addEdge(graphManager.getMainDisplayGraph().addNode(), backend);
		HashMap<ABlamePointVertex, TSENode> nodeMap = new HashMap<ABlamePointVertex, TSENode>();
		nodeMap.put(vertex, backend);

		Method processCalledBackends = SummaryAppMapPerspectiveBuilder.class.getDeclaredMethod("processCalledBackends",
				TSEGraphManager.class, HashMap.class, IDiagrammingTypeViewer.class);
		processCalledBackends.setAccessible(true);
		processCalledBackends.invoke(new SummaryAppMapPerspectiveBuilder(feedback, null), graphManager, nodeMap, viewer);

		// both callers now point at a dummy node of their own, and the back-end is gone
		assertEquals(2, graphManager.getMainDisplayGraph().edges().size());
		// Worked count: three nodes, minus the back-end, plus one dummy per caller, gives 3 - 1 +
		// 2 = 4. The edges stay at two because each caller ends with one edge.
		assertEquals(4, graphManager.getMainDisplayGraph().nodes().size());
		assertFalse(graphManager.getMainDisplayGraph().nodes().contains(backend));
	}
}
