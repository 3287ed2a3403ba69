package com.dorratra.ui;

import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MonitoredExtendedActionWrapper;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Helpers for the windows, buttons, menus and actions of the user interface.
 */
public final class WilyUIUtilities
{
	private WilyUIUtilities()
	{
	}

	// actions

	/**
	 * @return the action wrapped so that its failures are shown over the component
	 */
	public static IExtendedAction makeReportingAction(IExtendedAction action, IGenericServices genericServices,
		Component parentComponent)
	{
		return new ErrorReportingExtendedActionWrapper(genericServices, parentComponent, action);
	}

	/**
	 * @return the action wrapped so that its failures are shown over the component and its triggers
	 *         can be undone with the generic services' undo history
	 */
	public static IExtendedAction makeMonitoredReportingAction(IExtendedAction action, IGenericServices genericServices,
		Component parentComponent)
	{
		return new MonitoredExtendedActionWrapper(makeReportingAction(action, genericServices, parentComponent),
			genericServices.IGenericServices_getExtendedActionMonitor());
	}

	/**
	 * Makes the button trigger the action and follow its enabled state; the button keeps the text,
	 * the tool tip and the mnemonic it was given.
	 */
	public static void setActionForButton(Action action, AbstractButton button)
	{
		String text = button.getText();
		String toolTip = button.getToolTipText();
		int mnemonic = button.getMnemonic();
		button.setAction(action);
		if (mnemonic != 0 && button.getMnemonic() == 0)
		{
			button.setMnemonic(mnemonic);
		}
		if (text != null && text.length() > 0)
		{
			button.setText(text);
		}
		if (toolTip != null && button.getToolTipText() == null)
		{
			button.setToolTipText(toolTip);
		}
	}

	/**
	 * Gives the button the mnemonic the localizer holds under the key; a missing key sets none.
	 */
	public static void setLocalizedMnemonic(AbstractButton button, String key, IStringLocalizer localizer)
	{
		String value = localizer.IStringLocalizer_getLocalizedString(key);
		if (value == null || value.length() == 0 || value.equals(key))
		{
			return;
		}
		KeyStroke keyStroke = value.length() > 1 ? KeyStroke.getKeyStroke(value) : null;
		if (keyStroke != null && keyStroke.getKeyCode() != 0)
		{
			button.setMnemonic(keyStroke.getKeyCode());
		}
		else
		{
			button.setMnemonic(Character.toUpperCase(value.charAt(0)));
		}
	}

	/**
	 * Gives the menu item the accelerator the localizer holds under the key (as KeyStroke text,
	 * e.g. "ctrl S"); a missing key or unreadable text sets none.
	 */
	public static void setLocalizedAccelerator(JMenuItem menuItem, String key, IStringLocalizer localizer)
	{
		String value = localizer.IStringLocalizer_getLocalizedString(key);
		if (value == null || value.length() == 0 || value.equals(key))
		{
			return;
		}
		KeyStroke keyStroke = KeyStroke.getKeyStroke(value);
		if (keyStroke != null)
		{
			menuItem.setAccelerator(keyStroke);
		}
	}

	/**
	 * Enables or disables the component and everything inside it.
	 */
	public static void setEnabledForComponentAndAllChildren(Component component, boolean enabled)
	{
		component.setEnabled(enabled);
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				setEnabledForComponentAndAllChildren(child, enabled);
			}
		}
	}

	// text

	/**
	 * @return the text cut so that, with the marker added, it fits in the width
	 */
	public static String truncateString(String text, FontMetrics metrics, int width, String truncationMarker)
	{
		if (text == null || metrics.stringWidth(text) <= width)
		{
			return text;
		}
		String marker = truncationMarker == null ? "" : truncationMarker;
		int available = width - metrics.stringWidth(marker);
		int length = text.length();
		while (length > 0 && metrics.stringWidth(text.substring(0, length)) > available)
		{
			length--;
		}
		return text.substring(0, length) + marker;
	}

	/**
	 * @return the text as HTML in the font, line breaks kept
	 */
	public static String getHtmlFormattedText(String fontName, String text, boolean bold)
	{
		StringBuilder html = new StringBuilder("<html><font face=\"").append(fontName).append("\">");
		if (bold)
		{
			html.append("<b>");
		}
		String value = text == null ? "" : text;
		html.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"));
		if (bold)
		{
			html.append("</b>");
		}
		return html.append("</font></html>").toString();
	}

	// icons

	public static Icon getStandardErrorIcon()
	{
		return UIManager.getIcon("OptionPane.errorIcon");
	}

	public static Icon getStandardInformationIcon()
	{
		return UIManager.getIcon("OptionPane.informationIcon");
	}

	public static Icon getStandardQuestionIcon()
	{
		return UIManager.getIcon("OptionPane.questionIcon");
	}

	public static Icon getStandardWarningIcon()
	{
		return UIManager.getIcon("OptionPane.warningIcon");
	}

	public static JComponent getStandardWarningIconComponent()
	{
		return new JLabel(getStandardWarningIcon());
	}

	// look and feel

	/**
	 * Installs the system look and feel, or the cross-platform one.
	 */
	public static void setLookAndFeel(boolean system)
	{
		try
		{
			UIManager.setLookAndFeel(system ? UIManager.getSystemLookAndFeelClassName()
				: UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception e)
		{
			System.err.println("The look and feel could not be set: " + e);
		}
	}

	/**
	 * @return whether the desktop is set to high contrast
	 */
	public static boolean isHighContrast()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return false;
		}
		Object highContrast = Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on");
		return Boolean.TRUE.equals(highContrast);
	}

	// windows and the screen

	/**
	 * @return the frame the component is shown in, or the frame that owns its window; null when none
	 */
	public static Frame getOwningFrameForComponent(Component component)
	{
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		while (window != null && !(window instanceof Frame))
		{
			window = window.getOwner();
		}
		return (Frame) window;
	}

	/**
	 * @return the point of the child's coordinates in the coordinates of the parent it is inside
	 */
	public static Point convertChildPointToParentPoint(Component child, Component parent, Point point)
	{
		return SwingUtilities.convertPoint(child, point, parent);
	}

	public static void centerWindowOnComponent(Window window, Component component)
	{
		window.setLocationRelativeTo(component);
	}

	public static void restoreWindowIfMinimized(Frame frame)
	{
		if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
		{
			frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		}
	}

	private static Rectangle getScreenBounds()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return new Rectangle(0, 0, 1024, 768);
		}
		Rectangle bounds = new Rectangle();
		for (java.awt.GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
		{
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			bounds = bounds.union(configuration.getBounds());
		}
		return bounds;
	}

	public static boolean pointOnScreen(Point point)
	{
		return getScreenBounds().contains(point);
	}

	public static boolean boundsFitOnScreen(Point location, Dimension size)
	{
		return getScreenBounds().contains(new Rectangle(location, size));
	}

	public static boolean windowCanFitOnScreen(Window window)
	{
		Rectangle screen = getScreenBounds();
		return window.getWidth() <= screen.width && window.getHeight() <= screen.height;
	}

	/**
	 * Shrinks the window to the screen where it is larger.
	 */
	public static void resizeWindowToFitOnScreen(Window window)
	{
		Rectangle screen = getScreenBounds();
		window.setSize(Math.min(window.getWidth(), screen.width), Math.min(window.getHeight(), screen.height));
	}

	/**
	 * Moves the window so that as much of it as fits is on the screen.
	 */
	public static void relocateWindowToFitOnScreen(Window window)
	{
		Rectangle screen = getScreenBounds();
		int x = Math.max(screen.x, Math.min(window.getX(), screen.x + screen.width - window.getWidth()));
		int y = Math.max(screen.y, Math.min(window.getY(), screen.y + screen.height - window.getHeight()));
		window.setLocation(x, y);
	}
}
