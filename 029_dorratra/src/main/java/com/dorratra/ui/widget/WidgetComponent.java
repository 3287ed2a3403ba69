/*
 * Paints one IWidget at the component's current size on a copy of the graphics context, and
 * reports the widget's preferred size unless one was set on the component.
 */
package com.dorratra.ui.widget;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A Swing component that shows one {@link IWidget} in its size.
 */
public class WidgetComponent extends JComponent
{
	private static final long serialVersionUID = 1L;

	private final IWidget fWidget;

	public WidgetComponent(IWidget widget)
	{
		fWidget = widget;
		setOpaque(false);
	}

	public IWidget getWidget()
	{
		return fWidget;
	}

	protected void paintComponent(Graphics g)
	{
		// A copy, so any color, paint or hint the widget sets stays out of later Swing painting.
		Graphics scratch = g.create();
		try
		{
			fWidget.draw(scratch, getSize());
		}
		finally
		{
			scratch.dispose();
		}
	}

	public Dimension getPreferredSize()
	{
		return isPreferredSizeSet() ? super.getPreferredSize() : fWidget.getPreferredSize();
	}
}
