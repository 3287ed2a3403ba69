/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.CompositeFigure;
import CH.ifa.draw.standard.NullHandle;
import CH.ifa.draw.standard.RelativeLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Figures grouped to be moved and selected as one; an attribute set on the group goes to each.
 */
public class GroupFigure extends CompositeFigure
{
	private static final long serialVersionUID = 1L;

	public boolean canConnect()
	{
		return false;
	}

	public Rectangle displayBox()
	{
		return super.displayBox();
	}

	public void basicDisplayBox(Point origin, Point corner)
	{
		// a group is as large as its figures
	}

	public FigureEnumeration decompose()
	{
		return figures();
	}

	public Vector handles()
	{
		Vector handles = new Vector();
		handles.addElement(new NullHandle(this, RelativeLocator.northWest()));
		handles.addElement(new NullHandle(this, RelativeLocator.northEast()));
		handles.addElement(new NullHandle(this, RelativeLocator.southWest()));
		handles.addElement(new NullHandle(this, RelativeLocator.southEast()));
		return handles;
	}

	public void setAttribute(String name, Object value)
	{
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			fe.nextFigure().setAttribute(name, value);
		}
	}
}
