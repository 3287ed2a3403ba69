/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A rectangle with round corners of the given arc.
 */
public class RoundRectangleFigure extends RectangleFigure
{
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_ARC = 8;

	private int fArcWidth = DEFAULT_ARC;

	private int fArcHeight = DEFAULT_ARC;

	public RoundRectangleFigure()
	{
		super();
	}

	public RoundRectangleFigure(Point origin, Point corner)
	{
		super(origin, corner);
	}

	public void setArc(int width, int height)
	{
		willChange();
		fArcWidth = width;
		fArcHeight = height;
		changed();
	}

	public Point getArc()
	{
		return new Point(fArcWidth, fArcHeight);
	}

	protected void drawBackground(Graphics g)
	{
		Rectangle r = displayBox();
		g.fillRoundRect(r.x, r.y, r.width, r.height, fArcWidth, fArcHeight);
	}

	protected void drawFrame(Graphics g)
	{
		Rectangle r = displayBox();
		g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, fArcWidth, fArcHeight);
	}
}
