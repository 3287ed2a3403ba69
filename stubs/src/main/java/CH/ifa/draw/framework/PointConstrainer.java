/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Point;

/**
 * Moves points onto a grid (or other constraint) as the user places them.
 */
public interface PointConstrainer
{
	public Point constrainPoint(Point p);

	public int getStepX();

	public int getStepY();
}
