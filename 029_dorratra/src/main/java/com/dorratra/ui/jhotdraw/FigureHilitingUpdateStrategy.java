package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints the view as its default strategy does, then a highlight frame around one figure (e.g. the
 * figure a dragged item would be dropped on).
 */
public class FigureHilitingUpdateStrategy implements Painter
{
	private static final long serialVersionUID = 1L;

	private static final Color kHiliteColor = new Color(0x3366CC);

	private final Painter fDefaultStrategy;

	private Figure fHiliteFigure;

	/**
	 * @param defaultStrategy the strategy that paints the view; null paints it with drawAll
	 */
	public FigureHilitingUpdateStrategy(Painter defaultStrategy)
	{
		fDefaultStrategy = defaultStrategy;
	}

	public void setHiliteFigure(Figure hiliteFigure)
	{
		fHiliteFigure = hiliteFigure;
	}

	public Figure getHiliteFigure()
	{
		return fHiliteFigure;
	}

	public void draw(Graphics g, DrawingView view)
	{
		if (fDefaultStrategy != null)
		{
			fDefaultStrategy.draw(g, view);
		}
		else
		{
			view.drawAll(g);
		}
		Figure hilite = fHiliteFigure;
		if (hilite != null)
		{
			Rectangle box = hilite.displayBox();
			g.setColor(kHiliteColor);
			g.drawRect(box.x - 2, box.y - 2, box.width + 3, box.height + 3);
			g.drawRect(box.x - 1, box.y - 1, box.width + 1, box.height + 1);
		}
	}
}
