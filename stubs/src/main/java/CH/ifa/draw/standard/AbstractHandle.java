/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Handle;
import CH.ifa.draw.util.Undoable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Base of the handles: a small square at the point locate gives, on its owner figure.
 */
public abstract class AbstractHandle implements Handle
{
	private final Figure fOwner;

	private Undoable fUndoActivity;

	public AbstractHandle(Figure owner)
	{
		fOwner = owner;
	}

	public abstract Point locate();

	public void invokeStart(int x, int y, DrawingView view)
	{
	}

	/**
	 * The older form, given the drawing instead of the view; does nothing.
	 */
	public void invokeStart(int x, int y, Drawing drawing)
	{
	}

	public void invokeStep(int x, int y, int anchorX, int anchorY, DrawingView view)
	{
	}

	public void invokeEnd(int x, int y, int anchorX, int anchorY, DrawingView view)
	{
	}

	public Figure owner()
	{
		return fOwner;
	}

	public Rectangle displayBox()
	{
		Point p = locate();
		return new Rectangle(p.x - HANDLESIZE / 2, p.y - HANDLESIZE / 2, HANDLESIZE, HANDLESIZE);
	}

	public boolean containsPoint(int x, int y)
	{
		return displayBox().contains(x, y);
	}

	public void draw(Graphics g)
	{
		Rectangle r = displayBox();
		g.setColor(Color.white);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(Color.black);
		g.drawRect(r.x, r.y, r.width, r.height);
	}

	public Undoable getUndoActivity()
	{
		return fUndoActivity;
	}

	public void setUndoActivity(Undoable newUndoActivity)
	{
		fUndoActivity = newUndoActivity;
	}
}
