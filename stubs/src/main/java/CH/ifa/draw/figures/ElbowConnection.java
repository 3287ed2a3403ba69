/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import java.awt.Point;

/**
 * A connection drawn with right-angled bends.
 */
public class ElbowConnection extends LineConnection
{
	private static final long serialVersionUID = 1L;

	public ElbowConnection()
	{
		super();
	}

	public void updateConnection()
	{
		super.updateConnection();
		updatePoints();
	}

	protected void updatePoints()
	{
		willChange();
		Point start = startPoint();
		Point end = endPoint();
		fPoints.removeAllElements();
		fPoints.addElement(start);
		if (start.x != end.x && start.y != end.y)
		{
			int middleX = (start.x + end.x) / 2;
			fPoints.addElement(new Point(middleX, start.y));
			fPoints.addElement(new Point(middleX, end.y));
		}
		fPoints.addElement(end);
		changed();
	}
}
