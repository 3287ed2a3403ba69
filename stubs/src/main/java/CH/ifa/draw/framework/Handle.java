/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A grip on a figure that the user drags to change it.
 */
public interface Handle
{
	public static final int HANDLESIZE = 8;

	public Point locate();

	public void invokeStart(int x, int y, DrawingView view);

	public void invokeStep(int x, int y, int anchorX, int anchorY, DrawingView view);

	public void invokeEnd(int x, int y, int anchorX, int anchorY, DrawingView view);

	public Figure owner();

	public Rectangle displayBox();

	public boolean containsPoint(int x, int y);

	public void draw(Graphics g);

	public CH.ifa.draw.util.Undoable getUndoActivity();

	public void setUndoActivity(CH.ifa.draw.util.Undoable newUndoableActivity);
}
