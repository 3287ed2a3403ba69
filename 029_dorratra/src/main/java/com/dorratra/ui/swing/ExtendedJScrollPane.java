package com.dorratra.ui.swing;

import java.awt.Component;

import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The scroll pane of the user interface.
 */
public class ExtendedJScrollPane
	extends JScrollPane
{
	private static final long serialVersionUID = 2823574417123264302L;

	public ExtendedJScrollPane()
	{
		super();
	}

	public ExtendedJScrollPane(Component view)
	{
		super(view);
	}

	public ExtendedJScrollPane(Component view, int verticalScrollBarPolicy, int horizontalScrollBarPolicy)
	{
		super(view, verticalScrollBarPolicy, horizontalScrollBarPolicy);
	}

	/**
	 * Shows the component under the viewport, as wide as it and scrolled with it horizontally (e.g.
	 * the axis under a list of bars).
	 */
	public void setColumnFooterView(Component view)
	{
		JViewport footer = new JViewport();
		footer.setView(view);
		final JViewport columnFooter = footer;
		getViewport().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				Point position = columnFooter.getViewPosition();
				position.x = getViewport().getViewPosition().x;
				columnFooter.setViewPosition(position);
			}
		});
		setCorner(LOWER_LEFT_CORNER, null);
		add(footer);
		fColumnFooter = footer;
		revalidate();
	}

	public JViewport getColumnFooter()
	{
		return fColumnFooter;
	}

	private JViewport fColumnFooter;

	/**
	 * Places the column footer under the viewport, taking its height from the viewport.
	 */
	public void doLayout()
	{
		super.doLayout();
		if ((fColumnFooter != null) && fColumnFooter.isVisible())
		{
			java.awt.Rectangle viewportBounds = getViewport().getBounds();
			int footerHeight = fColumnFooter.getPreferredSize().height;
			getViewport().setBounds(viewportBounds.x, viewportBounds.y, viewportBounds.width,
				Math.max(viewportBounds.height - footerHeight, 0));
			fColumnFooter.setBounds(viewportBounds.x, viewportBounds.y + Math.max(viewportBounds.height - footerHeight, 0),
				viewportBounds.width, footerHeight);
		}
	}
}
