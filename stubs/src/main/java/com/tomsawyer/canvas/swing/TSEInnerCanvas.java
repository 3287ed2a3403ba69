/*
 * Stand-in for Tom Sawyer Visualization's TSEInnerCanvas (com.tomsawyer, not served by any registry): the drawing component of a Swing canvas: it paints the graph through the canvas's transform.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class TSEInnerCanvas extends JComponent
{
	private final TSBaseSwingCanvas canvas;

	public TSEInnerCanvas(TSBaseSwingCanvas canvas)
	{
		this.canvas = canvas;
		setOpaque(true);
	}

	public TSBaseSwingCanvas getCanvas()
	{
		return canvas;
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground() != null ? getBackground() : java.awt.Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		canvas.paintGraph((Graphics2D) g);
	}

	public String getToolTipText(java.awt.event.MouseEvent event)
	{
		return canvas.getToolTipText(event);
	}
}
