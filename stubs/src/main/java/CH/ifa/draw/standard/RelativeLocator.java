/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Locator;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Finds a point of a figure's display box by its relative place (0 left/top, 1 right/bottom).
 */
public class RelativeLocator implements Locator
{
	private static final long serialVersionUID = 1L;

	private final double fRelativeX;

	private final double fRelativeY;

	public RelativeLocator(double relativeX, double relativeY)
	{
		fRelativeX = relativeX;
		fRelativeY = relativeY;
	}

	public Point locate(Figure owner)
	{
		Rectangle r = owner.displayBox();
		return new Point(r.x + (int) (r.width * fRelativeX), r.y + (int) (r.height * fRelativeY));
	}

	public static Locator east()
	{
		return new RelativeLocator(1.0, 0.5);
	}

	public static Locator north()
	{
		return new RelativeLocator(0.5, 0.0);
	}

	public static Locator west()
	{
		return new RelativeLocator(0.0, 0.5);
	}

	public static Locator northEast()
	{
		return new RelativeLocator(1.0, 0.0);
	}

	public static Locator northWest()
	{
		return new RelativeLocator(0.0, 0.0);
	}

	public static Locator south()
	{
		return new RelativeLocator(0.5, 1.0);
	}

	public static Locator southEast()
	{
		return new RelativeLocator(1.0, 1.0);
	}

	public static Locator southWest()
	{
		return new RelativeLocator(0.0, 1.0);
	}

	public static Locator center()
	{
		return new RelativeLocator(0.5, 0.5);
	}

	public Object clone()
	{
		return new RelativeLocator(fRelativeX, fRelativeY);
	}
}
