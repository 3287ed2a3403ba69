package com.dorratra.ui.vpat;

import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.layout.TitleComponentPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Accessibility helpers: names for assistive technology, a visible border on the focused
 * component, and tooltips shown from the keyboard. The accessible style (plain fonts, no custom
 * colors) is on when the desktop is in high contrast or the system property
 * <code>com.dorratra.ui.vpat.style</code> is true.
 */
public final class AccessibilityUtils
{
	public static final String kVpatStylePropertyName = "com.dorratra.ui.vpat.style";

	private static final Color kFocusColor = new Color(0, 0, 204);

	private static final Border kFocusBorder = BorderFactory.createLineBorder(kFocusColor, 2);

	private AccessibilityUtils()
	{
	}

	public static boolean isVpatStyle()
	{
		return Boolean.getBoolean(kVpatStylePropertyName) || WilyUIUtilities.isHighContrast();
	}

	// names

	public static void setAccessibleName(Component component, String name)
	{
		AccessibleContext context = getAccessibleContext(component);
		if (context != null)
		{
			context.setAccessibleName(name);
		}
	}

	public static void changeAccessibleName(Component component, String name)
	{
		AccessibleContext context = getAccessibleContext(component);
		if (context != null && (name == null ? context.getAccessibleName() != null : !name.equals(context.getAccessibleName())))
		{
			context.setAccessibleName(name);
		}
	}

	private static AccessibleContext getAccessibleContext(Component component)
	{
		if (component instanceof Accessible)
		{
			return ((Accessible) component).getAccessibleContext();
		}
		if (component instanceof JComponent)
		{
			return ((JComponent) component).getAccessibleContext();
		}
		return null;
	}

	/**
	 * Names a form field after its title.
	 */
	public static void setFormFieldAccessibleTitle(String title, Component field)
	{
		setAccessibleName(field, title);
	}

	/**
	 * @return the prefix followed by each pair's title and the text of its component
	 */
	public static String makeAccessibleName(String prefix, TitleComponentPair[] pairs)
	{
		StringBuilder name = new StringBuilder(prefix == null ? "" : prefix);
		for (TitleComponentPair pair : pairs)
		{
			if (pair == null)
			{
				continue;
			}
			append(name, pair.getTitle());
			Component component = pair.getComponent();
			if (component instanceof javax.swing.JLabel)
			{
				append(name, ((javax.swing.JLabel) component).getText());
			}
			else if (component instanceof JTextComponent)
			{
				append(name, ((JTextComponent) component).getText());
			}
			else if (getAccessibleContext(component) != null)
			{
				append(name, getAccessibleContext(component).getAccessibleName());
			}
		}
		return name.toString();
	}

	private static void append(StringBuilder name, String text)
	{
		if (text != null && text.length() > 0)
		{
			if (name.length() > 0)
			{
				name.append(' ');
			}
			name.append(text);
		}
	}

	// focus borders

	public static void setWilyOnFocusBorder(JComponent component)
	{
		setWilyOnFocusBorder(component, component, true);
	}

	/**
	 * @param makeFocusable whether the component is made focusable, so that the keyboard reaches it
	 */
	public static void setWilyOnFocusBorder(JComponent component, boolean makeFocusable)
	{
		setWilyOnFocusBorder(component, component, makeFocusable);
	}

	/**
	 * Draws the focus border around the component while the focus source has the focus.
	 */
	public static void setWilyOnFocusBorder(final JComponent component, Component focusSource, boolean makeFocusable)
	{
		if (makeFocusable)
		{
			focusSource.setFocusable(true);
		}
		focusSource.addFocusListener(new FocusAdapter()
		{
			private Border fOriginalBorder;

			public void focusGained(FocusEvent e)
			{
				fOriginalBorder = component.getBorder();
				component.setBorder(fOriginalBorder == null ? kFocusBorder : BorderFactory.createCompoundBorder(kFocusBorder,
					fOriginalBorder));
			}

			public void focusLost(FocusEvent e)
			{
				component.setBorder(fOriginalBorder);
			}
		});
	}

	/**
	 * Colors the title of the panel's titled border while the panel or something in it has the
	 * focus.
	 */
	public static void setWilyOnFocusTitledBorder(JComponent panel)
	{
		setWilyOnFocusTitledBorder(panel, panel.getBorder());
	}

	public static void setWilyOnFocusTitledBorder(final JComponent panel, final Border border)
	{
		if (border != null && panel.getBorder() != border)
		{
			panel.setBorder(border);
		}
		final java.beans.PropertyChangeListener listener =
			new java.beans.PropertyChangeListener()
			{
				public void propertyChange(java.beans.PropertyChangeEvent event)
				{
					if (border instanceof TitledBorder)
					{
						Component owner = (Component) event.getNewValue();
						boolean inside = owner != null && (owner == panel || panel.isAncestorOf(owner));
						((TitledBorder) border).setTitleColor(inside ? kFocusColor : null);
						panel.repaint();
					}
				}
			};
		panel.addHierarchyListener(new java.awt.event.HierarchyListener()
		{
			public void hierarchyChanged(java.awt.event.HierarchyEvent e)
			{
				if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.DISPLAYABILITY_CHANGED) != 0)
				{
					java.awt.KeyboardFocusManager manager = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
					if (panel.isDisplayable())
					{
						manager.addPropertyChangeListener("permanentFocusOwner", listener);
					}
					else
					{
						manager.removePropertyChangeListener("permanentFocusOwner", listener);
					}
				}
			}
		});
		if (panel.isDisplayable())
		{
			java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner",
				listener);
		}
	}

	// tooltips from the keyboard

	public static void showStandardToolTip(JComponent component)
	{
		showStandardToolTip(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
	}

	/**
	 * Shows the tooltip the component has for the point, as if the mouse rested there.
	 */
	public static void showStandardToolTip(JComponent component, Point point)
	{
		ToolTipManager manager = ToolTipManager.sharedInstance();
		manager.registerComponent(component);
		long now = System.currentTimeMillis();
		manager.mouseEntered(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, now, 0, point.x, point.y, 0, false));
		manager.mouseMoved(new MouseEvent(component, MouseEvent.MOUSE_MOVED, now, 0, point.x, point.y, 0, false));
	}

	public static void hideStandardToolTip(JComponent component)
	{
		ToolTipManager.sharedInstance().mouseExited(
			new MouseEvent(component, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
	}
}
