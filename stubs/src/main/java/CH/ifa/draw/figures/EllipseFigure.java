/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

/**
 * An ellipse in its box.
 */
public class EllipseFigure extends RectangleFigure
{
	private static final long serialVersionUID = 1L;

	public EllipseFigure()
	{
		super();
	}

	public EllipseFigure(Point origin, Point corner)
	{
		super(origin, corner);
	}

	public boolean containsPoint(int x, int y)
	{
		Rectangle r = displayBox();
		return new Ellipse2D.Double(r.x, r.y, r.width, r.height).contains(x, y);
	}

	protected void drawBackground(Graphics g)
	{
		Rectangle r = displayBox();
		g.fillOval(r.x, r.y, r.width, r.height);
	}

	protected void drawFrame(Graphics g)
	{
		Rectangle r = displayBox();
		g.drawOval(r.x, r.y, r.width - 1, r.height - 1);
	}
}
