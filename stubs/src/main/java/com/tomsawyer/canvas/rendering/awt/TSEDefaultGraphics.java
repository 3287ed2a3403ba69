/*
 * Stand-in for Tom Sawyer Visualization's TSEDefaultGraphics (com.tomsawyer, not served by any registry): the graphics a rendering manager paints with.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.rendering.awt;

import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;

public class TSEDefaultGraphics extends TSEGraphics
{
	public TSEDefaultGraphics(java.awt.Graphics graphics, TSTransform transform)
	{
		super(graphics, transform);
	}
}
