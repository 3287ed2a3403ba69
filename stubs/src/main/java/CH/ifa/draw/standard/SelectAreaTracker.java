/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Selects the figures inside the rectangle dragged out.
 */
public class SelectAreaTracker extends AbstractTool
{
	private Rectangle fSelectGroup;

	public SelectAreaTracker(DrawingEditor newDrawingEditor)
	{
		super(newDrawingEditor);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		if (!e.isShiftDown())
		{
			view().clearSelection();
		}
		fSelectGroup = new Rectangle(x, y, 0, 0);
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		fSelectGroup = new Rectangle(Math.min(getAnchorX(), x), Math.min(getAnchorY(), y), Math.abs(x - getAnchorX()), Math.abs(y - getAnchorY()));
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (fSelectGroup == null || drawing() == null)
		{
			return;
		}
		FigureEnumeration fe = drawing().figuresReverse();
		while (fe.hasMoreElements())
		{
			Figure figure = fe.nextFigure();
			if (fSelectGroup.contains(figure.displayBox()))
			{
				view().addToSelection(figure);
			}
		}
		fSelectGroup = null;
	}
}
