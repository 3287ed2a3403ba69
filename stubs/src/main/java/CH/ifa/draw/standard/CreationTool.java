/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Creates a figure like its prototype where the user drags it out.
 */
public class CreationTool extends AbstractTool
{
	private Figure fPrototype;

	private Figure fCreatedFigure;

	private Figure fAddedFigure;

	public CreationTool(DrawingEditor newDrawingEditor, Figure prototype)
	{
		super(newDrawingEditor);
		fPrototype = prototype;
	}

	protected CreationTool(DrawingEditor newDrawingEditor)
	{
		this(newDrawingEditor, null);
	}

	public void activate()
	{
		super.activate();
		if (view() != null)
		{
			view().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}
	}

	public void deactivate()
	{
		super.deactivate();
		if (view() != null)
		{
			view().setCursor(Cursor.getDefaultCursor());
		}
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		fCreatedFigure = createFigure();
		fAddedFigure = view().add(fCreatedFigure);
		fAddedFigure.displayBox(new Point(getAnchorX(), getAnchorY()), new Point(getAnchorX(), getAnchorY()));
	}

	/**
	 * A missing prototype throws IllegalStateException in this stub, whereas JHotDraw throws its
	 * own JHotDrawRuntimeException, so a catch for that type will not see it.
	 */
	protected Figure createFigure()
	{
		if (fPrototype == null)
		{
			throw new IllegalStateException("No prototype defined");
		}
		return (Figure) fPrototype.clone();
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if (fAddedFigure != null)
		{
			fAddedFigure.displayBox(new Point(getAnchorX(), getAnchorY()), new Point(x, y));
		}
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (fAddedFigure != null && !fCreatedFigure.isEmpty())
		{
			UndoActivity activity = new UndoActivity(view());
			activity.setAffectedFigures(new SingleFigureEnumerator(fAddedFigure));
			setUndoActivity(activity);
		}
		else if (fAddedFigure != null)
		{
			view().drawing().orphan(fAddedFigure);
			fAddedFigure.release();
		}
		fCreatedFigure = null;
		fAddedFigure = null;
		editor().toolDone();
	}

	protected Figure getCreatedFigure()
	{
		return fCreatedFigure;
	}

	protected void setCreatedFigure(Figure newCreatedFigure)
	{
		fCreatedFigure = newCreatedFigure;
	}

	protected Figure getAddedFigure()
	{
		return fAddedFigure;
	}

	protected void setAddedFigure(Figure newAddedFigure)
	{
		fAddedFigure = newAddedFigure;
	}

	protected Figure getPrototype()
	{
		return fPrototype;
	}

	protected void setPrototype(Figure newPrototype)
	{
		fPrototype = newPrototype;
	}

	/**
	 * Undoes a creation by taking the figure out of the drawing, and redoes it by putting it back.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		public UndoActivity(DrawingView newDrawingView)
		{
			super(newDrawingView);
			setUndoable(true);
			setRedoable(true);
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			CH.ifa.draw.framework.FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				getDrawingView().removeFromSelection(figure);
				getDrawingView().drawing().orphan(figure);
			}
			return true;
		}

		public boolean redo()
		{
			if (!isRedoable())
			{
				return false;
			}
			getDrawingView().clearSelection();
			CH.ifa.draw.framework.FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = getDrawingView().add(fe.nextFigure());
				getDrawingView().addToSelection(figure);
			}
			return true;
		}
	}
}
