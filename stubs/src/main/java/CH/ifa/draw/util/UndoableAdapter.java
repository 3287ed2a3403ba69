/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.FigureEnumerator;

import java.util.Vector;

/**
 * Base of the undo activities: it holds the view and the figures affected; undo and redo answer
 * whether they may be made.
 */
public class UndoableAdapter implements Undoable
{
	private Vector fAffectedFigures;

	private boolean fIsUndoable;

	private boolean fIsRedoable;

	private DrawingView fView;

	public UndoableAdapter(DrawingView newDrawingView)
	{
		fView = newDrawingView;
	}

	public boolean undo()
	{
		return isUndoable();
	}

	public boolean redo()
	{
		return isRedoable();
	}

	public boolean isUndoable()
	{
		return fIsUndoable;
	}

	public void setUndoable(boolean newIsUndoable)
	{
		fIsUndoable = newIsUndoable;
	}

	public boolean isRedoable()
	{
		return fIsRedoable;
	}

	public void setRedoable(boolean newIsRedoable)
	{
		fIsRedoable = newIsRedoable;
	}

	public void setAffectedFigures(FigureEnumeration newAffectedFigures)
	{
		fAffectedFigures = new Vector();
		// In this stub a null enumeration leaves an empty list of affected figures, unlike
		// JHotDraw, which iterates the enumeration it is given without a null check and so fails
		// on null.
		if (newAffectedFigures != null)
		{
			while (newAffectedFigures.hasMoreElements())
			{
				fAffectedFigures.addElement(newAffectedFigures.nextFigure());
			}
		}
	}

	public FigureEnumeration getAffectedFigures()
	{
		return fAffectedFigures == null ? FigureEnumerator.getEmptyEnumeration() : new FigureEnumerator((Vector) fAffectedFigures.clone());
	}

	public FigureEnumeration getAffectedFiguresReversed()
	{
		Vector reversed = new Vector();
		if (fAffectedFigures != null)
		{
			for (int i = fAffectedFigures.size() - 1; i >= 0; i--)
			{
				reversed.addElement(fAffectedFigures.elementAt(i));
			}
		}
		return new FigureEnumerator(reversed);
	}

	public int getAffectedFiguresCount()
	{
		return fAffectedFigures == null ? 0 : fAffectedFigures.size();
	}

	public void release()
	{
		FigureEnumeration fe = getAffectedFigures();
		while (fe.hasMoreElements())
		{
			fe.nextFigure().release();
		}
		fAffectedFigures = null;
	}

	protected void duplicateAffectedFigures()
	{
		Vector copies = new Vector();
		FigureEnumeration fe = getAffectedFigures();
		while (fe.hasMoreElements())
		{
			copies.addElement(fe.nextFigure().clone());
		}
		fAffectedFigures = copies;
	}

	public DrawingView getDrawingView()
	{
		return fView;
	}
}
