/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Handle;
import CH.ifa.draw.framework.Tool;

import java.awt.event.MouseEvent;

/**
 * Selects and moves figures, drags their handles, and selects by area.
 */
public class SelectionTool extends AbstractTool
{
	private Tool fChild;

	public SelectionTool(DrawingEditor newDrawingEditor)
	{
		super(newDrawingEditor);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		if (fChild != null)
		{
			return;
		}
		// The view stays frozen, with the drawing locked, only while the child tool is chosen and
		// handed the press. JHotDraw 5 unfreezes it in mouseUp instead, so there it stays frozen
		// through the whole drag.
		view().freezeView();
		try
		{
			Handle handle = view().findHandle(e.getX(), e.getY());
			if (handle != null)
			{
				fChild = createHandleTracker(handle);
			}
			else
			{
				Figure figure = drawing().findFigure(e.getX(), e.getY());
				fChild = figure != null ? createDragTracker(figure) : createAreaTracker();
			}
			fChild.mouseDown(e, x, y);
		}
		finally
		{
			view().unfreezeView();
		}
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if (fChild != null)
		{
			fChild.mouseDrag(e, x, y);
		}
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (fChild != null)
		{
			fChild.mouseUp(e, x, y);
			setUndoActivity(fChild.getUndoActivity());
			if (getUndoActivity() != null && getUndoActivity().isUndoable())
			{
				editor().getUndoManager().pushUndo(getUndoActivity());
				editor().getUndoManager().clearRedos();
			}
			setUndoActivity(null);
		}
		fChild = null;
	}

	protected Tool createHandleTracker(Handle handle)
	{
		return new HandleTracker(editor(), handle);
	}

	protected Tool createDragTracker(Figure f)
	{
		return new DragTracker(editor(), f);
	}

	protected Tool createAreaTracker()
	{
		return new SelectAreaTracker(editor());
	}
}
