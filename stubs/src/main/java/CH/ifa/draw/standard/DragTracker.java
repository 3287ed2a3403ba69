/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Selects the figure pressed on and moves the selection while dragged.
 */
public class DragTracker extends AbstractTool
{
	private final Figure fAnchorFigure;

	private int fLastX;

	private int fLastY;

	private boolean fMoved;

	public DragTracker(DrawingEditor newDrawingEditor, Figure anchor)
	{
		super(newDrawingEditor);
		fAnchorFigure = anchor;
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		fLastX = x;
		fLastY = y;
		if (e.isShiftDown())
		{
			view().toggleSelection(fAnchorFigure);
		}
		else if (!view().isFigureSelected(fAnchorFigure))
		{
			view().clearSelection();
			view().addToSelection(fAnchorFigure);
		}
		UndoActivity activity = new UndoActivity(view(), new Point(x, y));
		activity.setAffectedFigures(view().selectionElements());
		setUndoActivity(activity);
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		// In this stub, once the pointer strays more than 4 pixels from the anchor, fMoved stays
		// true for the rest of the drag. The last point is kept only while moving, so the first
		// move covers the whole offset from the press. JHotDraw recomputes the flag on each drag
		// and updates the last point every time.
		fMoved = fMoved || Math.abs(x - getAnchorX()) > 4 || Math.abs(y - getAnchorY()) > 4;
		if (fMoved)
		{
			FigureEnumeration fe = view().selectionElements();
			while (fe.hasMoreElements())
			{
				fe.nextFigure().moveBy(x - fLastX, y - fLastY);
			}
			fLastX = x;
			fLastY = y;
		}
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (getUndoActivity() instanceof UndoActivity)
		{
			((UndoActivity) getUndoActivity()).setBackupPoint(new Point(fLastX, fLastY));
			getUndoActivity().setUndoable(fMoved);
		}
	}

	/**
	 * Undoes and redoes a move of figures.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private final Point fOriginalPoint;

		private Point fBackupPoint;

		public UndoActivity(DrawingView view, Point originalPoint)
		{
			super(view);
			fOriginalPoint = originalPoint;
			fBackupPoint = originalPoint;
			setUndoable(true);
			setRedoable(true);
		}

		public void setBackupPoint(Point backupPoint)
		{
			fBackupPoint = backupPoint;
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			moveAffectedFigures(fBackupPoint, fOriginalPoint);
			return true;
		}

		public boolean redo()
		{
			if (!isRedoable())
			{
				return false;
			}
			moveAffectedFigures(fOriginalPoint, fBackupPoint);
			return true;
		}

		protected void moveAffectedFigures(Point startPoint, Point endPoint)
		{
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				fe.nextFigure().moveBy(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
			}
		}
	}
}
