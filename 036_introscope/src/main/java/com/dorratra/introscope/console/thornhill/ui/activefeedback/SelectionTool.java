/*
 * Select tool that hit-tests each mouse press before passing it on. A press reaches the base
 * select behaviour only when it lands on a node, so presses anywhere else never reach the base
 * tool.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.swing.TSEHitTesting;
import com.tomsawyer.interactive.swing.tool.TSToolPreferenceTailor;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;

import java.awt.event.MouseEvent;

public class SelectionTool extends TSESelectTool
{
	public SelectionTool()
	{
		super();
	}
	@Override
	public void onMousePressed(MouseEvent mEvent)
	{
		TSEObject object;
		object = getGraphObject(mEvent);
		// only presses on nodes start a selection
		if ( object instanceof TSENode )
		{
			super.onMousePressed(mEvent);	
		}
	}
	/**
	 * Hit-tests the event's non-aligned world point against the graph, taking nested graphs into
	 * account only when the canvas preferences enable nested interaction. A null result fails the
	 * node check in onMousePressed.
	 */
	private TSEObject getGraphObject(MouseEvent event)
	{
		TSConstPoint point;
		TSEHitTesting hitTesting;
		TSEObject graphObject;
		TSToolPreferenceTailor tailor;
		boolean nestedGraphInteractionEnabled;
		
		point = getNonalignedWorldPoint(event);
		hitTesting = getHitTesting();
		tailor = new TSToolPreferenceTailor(getSwingCanvas().getPreferenceData());
		nestedGraphInteractionEnabled = tailor.isNestedGraphInteractionEnabled();
		graphObject = hitTesting.getGraphObjectAt(point, getGraph(), nestedGraphInteractionEnabled);
		return graphObject;
	}

}
