/*
 * Builds a thread inspector for a waiting thread and lays it out at 600 by 400. It then searches
 * the component tree for two labels, each of which must exist with a nonzero width and height.
 */
package com.dorratra.introscope.threaddump.workstation;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.threaddump.common.WilyThreadInfo;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The thread dump viewer's inspector of one thread.
 */
public class ThreadInspectorTest
{
	@Test
	public void theHeaderShowsTheThreadsNameAndItsState()
	{
		WilyThreadInfo thread = new WilyThreadInfo(1, "main", 0, 0, 0, 0, null, null, -1, false, false,
				WilyThreadInfo.kWaitingState, new StackTraceElement[0], false);
		ThreadInspector inspector = new ThreadInspector(null, thread);
		inspector.setSize(600, 400);
		// The inspector is never shown in a window, so layout is run by hand, top down, or every
		// child keeps a zero size.
		layOut(inspector);
		assertTrue(shown(inspector, "Thread main (ID 1)"));
		assertTrue(shown(inspector, "Not blocked"));
	}

	/**
	 * Parents are laid out before their children, because a child's layout uses the size its
	 * parent just gave it.
	 */
	private static void layOut(Component component)
	{
		if (component instanceof Container)
		{
			((Container) component).doLayout();
			for (Component child : ((Container) component).getComponents())
			{
				layOut(child);
			}
		}
	}

	/** whether a label with the text was given room to show in */
	private static boolean shown(Component component, String text)
	{
		if (component instanceof JLabel && text.equals(((JLabel) component).getText()))
		{
			// A matching label with zero size counts as not shown, and the search stops there
			// without looking for another label with the same text.
			return component.getWidth() > 0 && component.getHeight() > 0;
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				if (shown(child, text))
				{
					return true;
				}
			}
		}
		return false;
	}
}
