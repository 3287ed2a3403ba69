/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.PointConstrainer;

import java.awt.Point;
import java.io.Serializable;

/**
 * Moves points onto a grid of the given steps.
 */
public class GridConstrainer implements PointConstrainer, Serializable
{
	private static final long serialVersionUID = 1L;

	private final int fGridX;

	private final int fGridY;

	public GridConstrainer(int x, int y)
	{
		fGridX = Math.max(1, x);
		fGridY = Math.max(1, y);
	}

	public Point constrainPoint(Point p)
	{
		p.x = ((p.x + fGridX / 2) / fGridX) * fGridX;
		p.y = ((p.y + fGridY / 2) / fGridY) * fGridY;
		return p;
	}

	public int getStepX()
	{
		return fGridX;
	}

	public int getStepY()
	{
		return fGridY;
	}
}
