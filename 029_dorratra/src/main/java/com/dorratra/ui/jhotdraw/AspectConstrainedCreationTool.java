package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.CreationTool;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A creation tool whose figures keep a fixed aspect ratio while they are dragged out (e.g. 3 by 1:
 * three units wide for each unit of height).
 */
public class AspectConstrainedCreationTool extends CreationTool
{
	private final Dimension fAspect;

	private Point fAnchor;

	public AspectConstrainedCreationTool(DrawingEditor editor, Dimension aspect)
	{
		super(editor);
		fAspect = new Dimension(aspect);
	}

	public AspectConstrainedCreationTool(DrawingEditor editor, Figure prototype, Dimension aspect)
	{
		super(editor, prototype);
		fAspect = new Dimension(aspect);
	}

	public Dimension getAspect()
	{
		return new Dimension(fAspect);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		fAnchor = new Point(x, y);
		super.mouseDown(e, x, y);
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if ((fAnchor == null) || (fAspect.width <= 0) || (fAspect.height <= 0))
		{
			super.mouseDrag(e, x, y);
			return;
		}
		int dx = x - fAnchor.x;
		int dy = y - fAnchor.y;
		// the larger of the two drags decides the size; the other follows the aspect
		int width = Math.max(Math.abs(dx), Math.abs(dy) * fAspect.width / fAspect.height);
		int height = width * fAspect.height / fAspect.width;
		super.mouseDrag(e, fAnchor.x + ((dx < 0) ? -width : width), fAnchor.y + ((dy < 0) ? -height : height));
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		fAnchor = null;
		super.mouseUp(e, x, y);
	}
}
