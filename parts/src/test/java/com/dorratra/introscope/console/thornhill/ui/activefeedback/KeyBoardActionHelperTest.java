/*
 * Builds a canvas holding three nodes and passes KeyBoardActionHelper two identical down-arrow key
 * presses. It then expects the second node added to be the selected one.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import static org.junit.Assert.assertTrue;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Keyboard navigation over the status map's nodes.
 */
public class KeyBoardActionHelperTest {

	@Test
	public void theNextKeyMovesToTheFollowingNode() {
		TSSwingCanvas canvas = new TSSwingCanvas(new TSEGraphManager());
		TSEGraph graph = canvas.getGraphManager().getMainDisplayGraph();
		graph.addNode();
		TSENode second = (TSENode) graph.addNode();
		graph.addNode();
		KeyBoardActionHelper helper = new KeyBoardActionHelper(canvas);
		// The same event object is reused for both presses. It carries no modifiers and an
		// undefined character, so only the key code varies from other keys.
		KeyEvent down = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		helper.keyPressed(down);
		helper.keyPressed(down);
		assertTrue(second.isSelected());
	}
}
