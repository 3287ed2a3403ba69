package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.AbstractTool;

import java.awt.event.MouseEvent;

/**
 * The tool of views that only show a drawing: figures are neither selected nor moved; the
 * components of {@link ComponentFigure}s take the mouse themselves. The tool remembers the figure a
 * press started on until the release or a {@link #reset()} (e.g. when the figures are replaced).
 */
public class FigureInteractionTool extends AbstractTool
{
	private Figure fPressedFigure;

	public FigureInteractionTool(DrawingEditor editor)
	{
		super(editor);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		fPressedFigure = (drawing() != null) ? drawing().findFigure(x, y) : null;
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		super.mouseUp(e, x, y);
		fPressedFigure = null;
	}

	/**
	 * @return the figure the current press started on, null when none
	 */
	public Figure getPressedFigure()
	{
		return fPressedFigure;
	}

	/**
	 * Forgets the figure of the current press.
	 */
	public void reset()
	{
		fPressedFigure = null;
	}
}
