package com.dorratra.ui.swing.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse adapter that also tells double clicks apart: a left double click calls
 * {@link #mouseDoubleClicked(MouseEvent)}.
 */
public class ExtendedMouseAdapter
	extends MouseAdapter
{
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
		{
			mouseDoubleClicked(e);
		}
	}

	/**
	 * Called on a left double click.
	 */
	public void mouseDoubleClicked(MouseEvent e)
	{
	}
}
