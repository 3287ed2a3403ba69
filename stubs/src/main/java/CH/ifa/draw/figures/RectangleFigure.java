/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.standard.BoxHandleKit;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A rectangle.
 */
public class RectangleFigure extends AttributeFigure
{
	private static final long serialVersionUID = 1L;

	private Rectangle fDisplayBox;

	public RectangleFigure()
	{
		this(new Point(0, 0), new Point(0, 0));
	}

	public RectangleFigure(Point origin, Point corner)
	{
		basicDisplayBox(origin, corner);
	}

	public void basicDisplayBox(Point origin, Point corner)
	{
		fDisplayBox = new Rectangle(origin);
		fDisplayBox.add(corner);
	}

	public Vector handles()
	{
		Vector handles = new Vector();
		BoxHandleKit.addHandles(this, handles);
		return handles;
	}

	public Rectangle displayBox()
	{
		return new Rectangle(fDisplayBox);
	}

	protected void basicMoveBy(int x, int y)
	{
		fDisplayBox.translate(x, y);
	}

	protected void drawBackground(Graphics g)
	{
		Rectangle r = displayBox();
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	protected void drawFrame(Graphics g)
	{
		Rectangle r = displayBox();
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	public Object clone()
	{
		RectangleFigure copy = (RectangleFigure) super.clone();
		copy.fDisplayBox = new Rectangle(fDisplayBox);
		return copy;
	}
}
