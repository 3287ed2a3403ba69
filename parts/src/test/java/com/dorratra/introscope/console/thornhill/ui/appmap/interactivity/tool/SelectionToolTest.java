/*
 * Checks that firing the collapse action lays the map out exactly once per collapse. It does so
 * for a node with no edges and for a node with one incoming and one outgoing edge. The controller
 * proxy counts applyIncrementalLayout calls and returns the canvas for any other method. The tool
 * is registered as the canvas's select tool before its action factory fires anything.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The map's select tool and the actions it registers.
 */
public class SelectionToolTest {

	@Test
	public void collapsingANodeLaysTheMapOutOnceWhateverItsEdges() {
		final TSSwingCanvas canvas = new TSSwingCanvas(new TSEGraphManager());
		final AtomicInteger layouts = new AtomicInteger();
		SelectionTool tool = new SelectionTool((IMacroWindowController) Proxy.newProxyInstance(
				IMacroWindowController.class.getClassLoader(), new Class<?>[] { IMacroWindowController.class },
				(proxy, method, args) -> {
					// Any method other than the layout call gets the canvas back.
					if (!method.getName().equals("applyIncrementalLayout"))
						return canvas;
					layouts.incrementAndGet();
					return null;
				}));
		TSViewingToolHelper.registerSelectTool(canvas.getToolManager(), tool);
		TSEGraph graph = canvas.getGraphManager().getMainDisplayGraph();
		tool.getActionFactory().fire("collapse", graph.addNode());
		assertEquals(1, layouts.get());
		TSENode node = (TSENode) graph.addNode();
		graph.addEdge(graph.addNode(), node);
		// The node now has one incoming and one outgoing edge, yet the count must rise by exactly
		// one, from 1 to 2.
		graph.addEdge(node, graph.addNode());
		tool.getActionFactory().fire("collapse", node);
		assertEquals(2, layouts.get());
	}
}
