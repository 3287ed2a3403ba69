package com.dorratra.ui;

import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Showing, bringing forward and closing windows the same way everywhere.
 */
public final class ContainerSupport
{
	private ContainerSupport()
	{
	}

	/**
	 * Lays the window out at its preferred size and shows it.
	 */
	public static void packAndShow(Window window)
	{
		SwingAssertion.assertSwingSafe(window);
		window.pack();
		window.setVisible(true);
	}

	public static void show(final Window window)
	{
		SwingAssertion.assertSwingSafe(window);
		if (window instanceof Dialog && ((Dialog) window).isModal())
		{
			// a modal dialog shown in place would hold the caller until it is closed: the caller goes on
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					window.setVisible(true);
				}
			});
		}
		else
		{
			window.setVisible(true);
		}
	}

	public static void packAndShowAndForceToFrontWithFocus(Window window)
	{
		window.pack();
		showAndForceToFrontWithFocus(window);
	}

	/**
	 * Shows the window, restores it when minimized and brings it in front of the others.
	 */
	public static void showAndForceToFrontWithFocus(Window window)
	{
		SwingAssertion.assertSwingSafe(window);
		if (window instanceof Frame && (((Frame) window).getExtendedState() & Frame.ICONIFIED) != 0)
		{
			((Frame) window).setExtendedState(((Frame) window).getExtendedState() & ~Frame.ICONIFIED);
		}
		window.setVisible(true);
		window.toFront();
		window.requestFocus();
	}

	/**
	 * Closes the window without asking the user anything.
	 */
	public static void programmaticallyForceClose(final Window window)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// after what the Swing thread has still to do with the window (e.g. show it)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					programmaticallyForceClose(window);
				}
			});
			return;
		}
		if (window instanceof ExtendedJFrame)
		{
			((ExtendedJFrame) window).programmaticallyForceClose();
		}
		else if (window instanceof WilyJDialog)
		{
			((WilyJDialog) window).programmaticallyForceClose();
		}
		else
		{
			window.setVisible(false);
			window.dispose();
		}
	}

	/**
	 * Empties the window's content pane and menu bar.
	 */
	public static void removeAll(Window window)
	{
		Container content = null;
		if (window instanceof JFrame)
		{
			content = ((JFrame) window).getContentPane();
			((JFrame) window).setJMenuBar(null);
		}
		else if (window instanceof JDialog)
		{
			content = ((JDialog) window).getContentPane();
		}
		if (content != null)
		{
			content.removeAll();
		}
		else
		{
			window.removeAll();
		}
	}

	/**
	 * Sets the action's enabled state on the Swing thread.
	 */
	public static void setEnabled(final Action action, final boolean enabled)
	{
		if (javax.swing.SwingUtilities.isEventDispatchThread())
		{
			action.setEnabled(enabled);
		}
		else
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					action.setEnabled(enabled);
				}
			});
		}
	}
}
