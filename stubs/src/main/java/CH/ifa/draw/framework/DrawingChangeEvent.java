/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * The change of a drawing, with the area it touches.
 */
public class DrawingChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final Rectangle fRectangle;

	public DrawingChangeEvent(Drawing source, Rectangle r)
	{
		super(source);
		fRectangle = r;
	}

	public Drawing getDrawing()
	{
		return (Drawing) getSource();
	}

	public Rectangle getInvalidatedRectangle()
	{
		return fRectangle;
	}
}
