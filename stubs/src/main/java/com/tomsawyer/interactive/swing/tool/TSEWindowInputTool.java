/*
 * Stand-in for Tom Sawyer Visualization's TSEWindowInputTool (com.tomsawyer, not served by any registry): a tool reading the mouse on a canvas, with world coordinates and hit testing.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.tool;

import java.awt.event.MouseEvent;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.interactive.swing.TSEHitTesting;
import com.tomsawyer.interactive.tool.TSTool;

public class TSEWindowInputTool extends TSTool
{
	private final TSEHitTesting hitTesting = new TSEHitTesting();

	/** The actions that composite UI mouse action elements name, by name. */
	protected final TSActionFactory actionFactory = new TSActionFactory();

	public TSEHitTesting getHitTesting()
	{
		return hitTesting;
	}

	/** The world point under the mouse. */
	public TSConstPoint getWorldPoint(MouseEvent event)
	{
		return getSwingCanvas().getTransform().pointToWorld(event.getPoint());
	}

	/** The world point under the mouse, not snapped to any grid. */
	public TSConstPoint getNonalignedWorldPoint(MouseEvent event)
	{
		return getWorldPoint(event);
	}

	public TSActionFactory getActionFactory()
	{
		return actionFactory;
	}
}
