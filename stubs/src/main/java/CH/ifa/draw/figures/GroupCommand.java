/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.AbstractCommand;
import CH.ifa.draw.util.UndoableAdapter;

/**
 * Groups the selected figures into one group figure.
 */
public class GroupCommand extends AbstractCommand
{
	public GroupCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		UndoActivity activity = new UndoActivity(view());
		activity.setAffectedFigures(view().selectionElements());
		view().clearSelection();
		activity.group();
		setUndoActivity(activity);
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		return view().selectionCount() > 1;
	}

	/**
	 * Groups the figures, and ungroups them to undo.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private GroupFigure fGroup;

		public UndoActivity(DrawingView newDrawingView)
		{
			super(newDrawingView);
			setUndoable(true);
			setRedoable(true);
		}

		void group()
		{
			FigureEnumeration fe = getAffectedFigures();
			fGroup = new GroupFigure();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				getDrawingView().drawing().orphan(figure);
				fGroup.add(figure);
			}
			getDrawingView().add(fGroup);
			getDrawingView().addToSelection(fGroup);
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			getDrawingView().clearSelection();
			getDrawingView().drawing().orphan(fGroup);
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				fGroup.orphan(figure);
				getDrawingView().add(figure);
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
			group();
			return true;
		}
	}
}
