package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.SelectionTool;

import java.awt.event.MouseEvent;

/**
 * A selection tool that leaves the contextual menu to the view: a popup press selects the figure
 * under the mouse (keeping a selection it belongs to) and starts no drag. A double click goes to
 * {@link #handleMouseDoubleClick} after the normal press handling.
 */
public class ContextualMenuAwareSelectionTool extends SelectionTool
{
	private boolean fPopupPress;

	public ContextualMenuAwareSelectionTool(DrawingEditor editor)
	{
		super(editor);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		fPopupPress = e.isPopupTrigger() || (e.getButton() == MouseEvent.BUTTON3);
		if (fPopupPress)
		{
			Figure figure = drawing().findFigure(x, y);
			if ((figure != null) && !view().isFigureSelected(figure))
			{
				view().clearSelection();
				view().addToSelection(figure);
			}
			return;
		}
		super.mouseDown(e, x, y);
		if (e.getClickCount() == 2)
		{
			handleMouseDoubleClick(e, x, y);
		}
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if (!fPopupPress)
		{
			super.mouseDrag(e, x, y);
		}
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (!fPopupPress)
		{
			super.mouseUp(e, x, y);
		}
		fPopupPress = false;
	}

	/**
	 * Does nothing; subclasses act on double clicks.
	 */
	protected void handleMouseDoubleClick(MouseEvent e, int x, int y)
	{
	}
}
