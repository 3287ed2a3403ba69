/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.util.Clipboard;
import CH.ifa.draw.util.UndoableAdapter;

import java.util.Vector;

/**
 * Puts copies of the figures on the clipboard into the drawing, a little apart from the originals.
 */
public class PasteCommand extends AbstractCommand
{
	public PasteCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		Vector figures = (Vector) Clipboard.getClipboard().getContents();
		if (figures == null || figures.isEmpty())
		{
			return;
		}
		Vector copies = new Vector();
		for (int i = 0; i < figures.size(); i++)
		{
			copies.addElement(((CH.ifa.draw.framework.Figure) figures.elementAt(i)).clone());
		}
		view().clearSelection();
		UndoActivity activity = new UndoActivity(view());
		activity.setAffectedFigures(view().insertFigures(new FigureEnumerator(copies), 10, 10, true));
		setUndoActivity(activity);
	}

	protected boolean isExecutableWithView()
	{
		return Clipboard.getClipboard().getContents() != null;
	}

	/**
	 * Undoes a paste by taking the copies out of the drawing, and redoes it by putting them back.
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
			FigureEnumeration fe = getAffectedFigures();
			getDrawingView().clearSelection();
			while (fe.hasMoreElements())
			{
				getDrawingView().drawing().orphan(fe.nextFigure());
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
			getDrawingView().insertFigures(getAffectedFigures(), 0, 0, false);
			return true;
		}
	}
}
