/*
 * Stand-in for Tom Sawyer Visualization's TSEPolylineEdgeUI (com.tomsawyer, not served by any registry): an edge painted as a polyline.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

import com.tomsawyer.graphicaldrawing.ui.TSEdgeUI;

/**
 * Paints the edge's points as a polyline mapped by the view transform, with a filled head at the
 * target; unlike the library's painter, this stub draws every non-zero line style as one 4-on
 * 4-off dash and always draws that head.
 */
public class TSEPolylineEdgeUI extends TSEdgeUI
{
	private int lineStyle;
	private double arrowWidth = 8;
	private double arrowHeight = 10;
	private boolean antiAliasingEnabled = true;

	public void setLineStyle(int lineStyle)
	{
		this.lineStyle = lineStyle;
	}

	public void setArrowWidth(double width)
	{
		this.arrowWidth = width;
	}

	public void setArrowHeight(double height)
	{
		this.arrowHeight = height;
	}

	public void setAntiAliasingEnabled(boolean enabled)
	{
		this.antiAliasingEnabled = enabled;
	}

	/** The polyline (dashed for a non-zero line style) with a filled arrow head at the target. */
	public void draw(com.tomsawyer.graphicaldrawing.awt.TSEGraphics graphics)
	{
		java.util.List<com.tomsawyer.drawing.geometry.TSConstPoint> p = getOwnerEdge().getPoints();
		if (p.size() < 2)
		{
			return;
		}
		graphics.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
			antiAliasingEnabled ? java.awt.RenderingHints.VALUE_ANTIALIAS_ON : java.awt.RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.setColor(getOwnerEdge().isSelected() ? awt(getSelectedColor()) : awt(getLineColor()));
		graphics.setStroke(lineStyle == 0 ? new java.awt.BasicStroke(getLineWidth())
			: new java.awt.BasicStroke(getLineWidth(), java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10f,
				new float[] { 4f, 4f }, 0f));
		java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
		path.moveTo(p.get(0).getX(), p.get(0).getY());
		for (int i = 1; i < p.size(); i++)
		{
			path.lineTo(p.get(i).getX(), p.get(i).getY());
		}
		graphics.draw(graphics.getTSTransform().toAffineTransform().createTransformedShape(path));
		com.tomsawyer.drawing.geometry.TSConstPoint tip = p.get(p.size() - 1);
		com.tomsawyer.drawing.geometry.TSConstPoint tail = p.get(p.size() - 2);
		double angle = Math.atan2(tip.getY() - tail.getY(), tip.getX() - tail.getX());
		java.awt.geom.Path2D.Double head = new java.awt.geom.Path2D.Double();
		head.moveTo(tip.getX(), tip.getY());
		head.lineTo(tip.getX() - arrowHeight * Math.cos(angle) + arrowWidth / 2 * Math.sin(angle),
			tip.getY() - arrowHeight * Math.sin(angle) - arrowWidth / 2 * Math.cos(angle));
		head.lineTo(tip.getX() - arrowHeight * Math.cos(angle) - arrowWidth / 2 * Math.sin(angle),
			tip.getY() - arrowHeight * Math.sin(angle) + arrowWidth / 2 * Math.cos(angle));
		head.closePath();
		graphics.fill(graphics.getTSTransform().toAffineTransform().createTransformedShape(head));
	}
}
