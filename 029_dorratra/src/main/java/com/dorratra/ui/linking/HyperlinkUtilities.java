package com.dorratra.ui.linking;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Makes components act as hyperlinks.
 */
public final class HyperlinkUtilities
{
	private HyperlinkUtilities()
	{
	}

	/**
	 * Gives the component the hand cursor and makes a left click on it run the action.
	 */
	public static void setHyperlink(final JComponent component, final Action action)
	{
		component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		component.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1 && action.isEnabled())
				{
					action.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, "hyperlink"));
				}
			}
		});
	}
}
