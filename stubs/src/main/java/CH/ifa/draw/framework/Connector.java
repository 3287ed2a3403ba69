/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Where a connection attaches to a figure.
 */
public interface Connector extends Serializable
{
	public Point findStart(ConnectionFigure connection);

	public Point findEnd(ConnectionFigure connection);

	public Figure owner();

	public Rectangle displayBox();

	public boolean containsPoint(int x, int y);

	public void draw(Graphics g);
}
