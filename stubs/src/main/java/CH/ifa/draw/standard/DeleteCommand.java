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

/**
 * Takes the selected figures out of the drawing.
 */
public class DeleteCommand extends AbstractCommand
{
	public DeleteCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		UndoActivity activity = new UndoActivity(view());
		activity.setAffectedFigures(view().selectionElements());
		setUndoActivity(activity);
		FigureEnumeration fe = activity.getAffectedFigures();
		view().clearSelection();
		while (fe.hasMoreElements())
		{
			view().drawing().orphan(fe.nextFigure());
		}
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		return view().selectionCount() > 0;
	}

	/**
	 * Undoes a delete by putting the figures back (at their layers), and redoes it by taking them out
	 * again.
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
			getDrawingView().clearSelection();
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = getDrawingView().add(fe.nextFigure());
				getDrawingView().addToSelection(figure);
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
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				getDrawingView().drawing().orphan(fe.nextFigure());
			}
			return true;
		}

		public void release()
		{
			// the figures belong to no drawing now: release them for good
			super.release();
		}
	}
}
