/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Locator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A handle that only shows that its owner is selected; dragging it does nothing.
 */
public class NullHandle extends LocatorHandle
{
	public NullHandle(Figure owner, Locator locator)
	{
		super(owner, locator);
	}

	public void draw(Graphics g)
	{
		Rectangle r = displayBox();
		g.setColor(Color.black);
		g.drawRect(r.x, r.y, r.width, r.height);
	}
}
