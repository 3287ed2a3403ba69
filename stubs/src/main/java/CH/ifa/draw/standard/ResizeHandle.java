/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Locator;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A handle on a corner or side of a figure's box that resizes the figure; it moves the sides its
 * relative place names.
 */
public class ResizeHandle extends LocatorHandle
{
	private final double fRelX;

	private final double fRelY;

	public ResizeHandle(Figure owner, double relX, double relY)
	{
		super(owner, new RelativeLocator(relX, relY));
		fRelX = relX;
		fRelY = relY;
	}

	public ResizeHandle(Figure owner, Locator locator)
	{
		super(owner, locator);
		fRelX = 0.5;
		fRelY = 0.5;
	}

	public void invokeStart(int x, int y, DrawingView view)
	{
		UndoActivity activity = new UndoActivity(view);
		activity.setAffectedFigures(new SingleFigureEnumerator(owner()));
		activity.fOldDisplayBox = owner().displayBox();
		setUndoActivity(activity);
	}

	public void invokeStep(int x, int y, int anchorX, int anchorY, DrawingView view)
	{
		Rectangle r = owner().displayBox();
		int left = r.x, top = r.y, right = r.x + r.width, bottom = r.y + r.height;
		if (fRelX == 0.0)
		{
			left = Math.min(right - 1, x);
		}
		else if (fRelX == 1.0)
		{
			right = Math.max(left + 1, x);
		}
		if (fRelY == 0.0)
		{
			top = Math.min(bottom - 1, y);
		}
		else if (fRelY == 1.0)
		{
			bottom = Math.max(top + 1, y);
		}
		owner().displayBox(new Point(left, top), new Point(right, bottom));
	}

	/**
	 * Undoes and redoes a resize by swapping the figure's box with the one before.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private Rectangle fOldDisplayBox;

		public UndoActivity(DrawingView newView)
		{
			super(newView);
			setUndoable(true);
			setRedoable(true);
		}

		public boolean undo()
		{
			return super.undo() && swap();
		}

		public boolean redo()
		{
			return isRedoable() && swap();
		}

		private boolean swap()
		{
			if (getAffectedFiguresCount() == 0)
			{
				return false;
			}
			Figure figure = getAffectedFigures().nextFigure();
			Rectangle current = figure.displayBox();
			figure.displayBox(fOldDisplayBox);
			fOldDisplayBox = current;
			return true;
		}
	}
}
