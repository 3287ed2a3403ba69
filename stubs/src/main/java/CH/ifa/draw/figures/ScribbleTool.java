/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.standard.AbstractTool;
import CH.ifa.draw.standard.CreationTool;
import CH.ifa.draw.standard.SingleFigureEnumerator;

import java.awt.event.MouseEvent;

/**
 * Draws a free-hand line that follows the mouse.
 */
public class ScribbleTool extends AbstractTool
{
	private PolyLineFigure fScribble;

	private int fLastX;

	private int fLastY;

	public ScribbleTool(DrawingEditor newDrawingEditor)
	{
		super(newDrawingEditor);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		fScribble = new PolyLineFigure(x, y);
		view().add(fScribble);
		fLastX = x;
		fLastY = y;
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if (fScribble != null && (Math.abs(x - fLastX) > 2 || Math.abs(y - fLastY) > 2))
		{
			fScribble.addPoint(x, y);
			fLastX = x;
			fLastY = y;
		}
	}

	/**
	 * Ends the scribble on every mouse-up in this stub, unlike JHotDraw's ScribbleTool, which
	 * keeps adding points across clicks and ends on a double click.
	 */
	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (fScribble != null)
		{
			if (fScribble.pointCount() < 2)
			{
				view().drawing().orphan(fScribble);
			}
			else
			{
				CreationTool.UndoActivity activity = new CreationTool.UndoActivity(view());
				activity.setAffectedFigures(new SingleFigureEnumerator(fScribble));
				setUndoActivity(activity);
			}
		}
		fScribble = null;
		editor().toolDone();
	}
}
