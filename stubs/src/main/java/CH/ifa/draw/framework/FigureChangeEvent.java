/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * The change of a figure, with the area it touches.
 */
public class FigureChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private static final Rectangle kEmptyRectangle = new Rectangle(0, 0, 0, 0);

	private final Rectangle fRectangle;

	public FigureChangeEvent(Figure source, Rectangle r)
	{
		super(source);
		fRectangle = r;
	}

	public FigureChangeEvent(Figure source)
	{
		this(source, kEmptyRectangle);
	}

	public Figure getFigure()
	{
		return (Figure) getSource();
	}

	public Rectangle getInvalidatedRectangle()
	{
		return fRectangle;
	}
}
