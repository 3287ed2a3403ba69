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

import java.util.Vector;

/**
 * Breaks the selected groups into their figures.
 */
public class UngroupCommand extends AbstractCommand
{
	public UngroupCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		UndoActivity activity = new UndoActivity(view());
		activity.setAffectedFigures(view().selectionElements());
		view().clearSelection();
		activity.ungroup();
		setUndoActivity(activity);
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		FigureEnumeration fe = view().selectionElements();
		while (fe.hasMoreElements())
		{
			if (fe.nextFigure() instanceof GroupFigure)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Ungroups the groups, and groups them again to undo.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private final Vector fMembers = new Vector();

		public UndoActivity(DrawingView newDrawingView)
		{
			super(newDrawingView);
			setUndoable(true);
			setRedoable(true);
		}

		void ungroup()
		{
			fMembers.removeAllElements();
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				Vector members = new Vector();
				if (figure instanceof GroupFigure)
				{
					getDrawingView().drawing().orphan(figure);
					FigureEnumeration parts = ((GroupFigure) figure).figures();
					while (parts.hasMoreElements())
					{
						Figure part = parts.nextFigure();
						((GroupFigure) figure).orphan(part);
						members.addElement(getDrawingView().add(part));
						getDrawingView().addToSelection(part);
					}
				}
				fMembers.addElement(members);
			}
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			getDrawingView().clearSelection();
			FigureEnumeration fe = getAffectedFigures();
			int i = 0;
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				Vector members = (Vector) fMembers.elementAt(i++);
				if (figure instanceof GroupFigure)
				{
					for (int j = 0; j < members.size(); j++)
					{
						Figure part = (Figure) members.elementAt(j);
						getDrawingView().drawing().orphan(part);
						((GroupFigure) figure).add(part);
					}
					getDrawingView().add(figure);
					getDrawingView().addToSelection(figure);
				}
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
			ungroup();
			return true;
		}
	}
}
