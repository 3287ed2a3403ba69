/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Locator;

import java.awt.Point;

/**
 * A handle at the point a locator finds on its owner.
 */
public class LocatorHandle extends AbstractHandle
{
	private final Locator fLocator;

	public LocatorHandle(Figure owner, Locator l)
	{
		super(owner);
		fLocator = l;
	}

	public Locator getLocator()
	{
		return fLocator;
	}

	public Point locate()
	{
		return fLocator.locate(owner());
	}
}
