/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.CreationTool;
import CH.ifa.draw.standard.SingleFigureEnumerator;
import CH.ifa.draw.standard.TextHolder;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * Creates a text figure, or changes the text of the one clicked on, with the text the user types.
 */
public class TextTool extends CreationTool
{
	public TextTool(DrawingEditor newDrawingEditor, Figure prototype)
	{
		super(newDrawingEditor, prototype);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		Figure pressed = drawing().findFigureInside(x, y);
		TextHolder textHolder = pressed instanceof TextHolder && ((TextHolder) pressed).acceptsTyping() ? (TextHolder) pressed : null;
		boolean created = false;
		if (textHolder == null)
		{
			super.mouseDown(e, x, y);
			textHolder = (TextHolder) getAddedFigure();
			created = true;
		}
		String original = created ? null : textHolder.getText();
		// This stub asks for the text in a modal input dialog, which gives null on cancel;
		// JHotDraw's text tool instead edits the text in place, in a floating text field laid over
		// the figure.
		String text = JOptionPane.showInputDialog(view() instanceof java.awt.Component ? (java.awt.Component) view() : null, "", original);
		if (text == null || text.length() == 0)
		{
			if (created)
			{
				drawing().orphan(textHolder.getRepresentingFigure());
			}
		}
		else
		{
			textHolder.setText(text);
			UndoActivity activity = new UndoActivity(view(), original);
			activity.setAffectedFigures(new SingleFigureEnumerator(textHolder.getRepresentingFigure()));
			activity.setBackupText(text);
			setUndoActivity(activity);
		}
		setAddedFigure(null);
		editor().toolDone();
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
	}

	/**
	 * Undoes and redoes a text change (or creation, when there was no text before).
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private final String fOriginalText;

		private String fBackupText;

		public UndoActivity(DrawingView newDrawingView, String newOriginalText)
		{
			super(newDrawingView);
			fOriginalText = newOriginalText;
			setUndoable(true);
			setRedoable(true);
		}

		public String getOriginalText()
		{
			return fOriginalText;
		}

		public String getBackupText()
		{
			return fBackupText;
		}

		public void setBackupText(String newBackupText)
		{
			fBackupText = newBackupText;
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			setText(fOriginalText);
			return true;
		}

		public boolean redo()
		{
			if (!isRedoable())
			{
				return false;
			}
			setText(fBackupText);
			return true;
		}

		private void setText(String text)
		{
			FigureEnumeration fe = getAffectedFigures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				if (text == null || text.length() == 0)
				{
					getDrawingView().drawing().orphan(figure);
				}
				else
				{
					if (!getDrawingView().drawing().includes(figure))
					{
						getDrawingView().add(figure);
					}
					((TextHolder) figure).setText(text);
				}
			}
		}
	}
}
