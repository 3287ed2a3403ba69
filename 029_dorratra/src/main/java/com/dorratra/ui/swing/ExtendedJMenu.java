package com.dorratra.ui.swing;

import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu of the user interface. A submenu (the default) is disabled while none of its items is
 * enabled; a menu of the menu bar stays enabled. When the menu is no longer used, tearing it down
 * empties it and tears down the extended actions of its items.
 */
public class ExtendedJMenu
	extends JMenu
{
	private static final long serialVersionUID = -6436919130224306369L;

	private final boolean fDisabledWhenNoItemEnabled;

	private final PropertyChangeListener fItemListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			if ("enabled".equals(event.getPropertyName()))
			{
				syncEnabledState();
			}
		}
	};

	public ExtendedJMenu()
	{
		this("");
	}

	public ExtendedJMenu(String name)
	{
		this(name, true);
	}

	/**
	 * @param isSubMenu whether the menu is disabled while none of its items is enabled
	 */
	public ExtendedJMenu(String name, boolean isSubMenu)
	{
		super(name);
		fDisabledWhenNoItemEnabled = isSubMenu;
	}

	public JMenuItem add(JMenuItem item)
	{
		JMenuItem added = super.add(item);
		added.addPropertyChangeListener("enabled", fItemListener);
		syncEnabledState();
		return added;
	}

	/**
	 * Adds a check box item for the action, checked or not.
	 */
	public JMenuItem addToggleAction(Action action, boolean selected)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.setSelected(selected);
		return add(item);
	}

	public void remove(Component component)
	{
		component.removePropertyChangeListener("enabled", fItemListener);
		super.remove(component);
		syncEnabledState();
	}

	public void removeAll()
	{
		for (Component component : getMenuComponents())
		{
			component.removePropertyChangeListener("enabled", fItemListener);
		}
		super.removeAll();
		syncEnabledState();
	}

	private void syncEnabledState()
	{
		if (!fDisabledWhenNoItemEnabled)
		{
			return;
		}
		boolean enabled = false;
		for (Component component : getMenuComponents())
		{
			if (component instanceof JMenuItem && component.isEnabled())
			{
				enabled = true;
				break;
			}
		}
		setEnabled(enabled);
	}

	/**
	 * Empties the menu and tears down the extended actions of its items and submenus.
	 */
	public void tearDownExtendedJMenu()
	{
		tearDownExtendedJMenu(true);
	}

	/**
	 * Empties the menu and its submenus.
	 *
	 * @param tearDownActions whether the extended actions of the items are torn down too
	 */
	public void tearDownExtendedJMenu(boolean tearDownActions)
	{
		removeAll(tearDownActions);
	}

	/**
	 * Empties the menu, and its submenus.
	 *
	 * @param tearDownActions whether the extended actions of the items are torn down too
	 */
	public void removeAll(boolean tearDownActions)
	{
		for (Component component : getMenuComponents())
		{
			if (component instanceof ExtendedJMenu)
			{
				if (tearDownActions)
				{
					((ExtendedJMenu) component).tearDownExtendedJMenu();
				}
				else
				{
					((ExtendedJMenu) component).tearDownExtendedJMenu(false);
				}
			}
			else if (tearDownActions && component instanceof JMenuItem)
			{
				Action action = ((JMenuItem) component).getAction();
				if (action instanceof IExtendedAction)
				{
					((JMenuItem) component).setAction(null);
					((IExtendedAction) action).IExtendedAction_tearDown();
				}
			}
		}
		removeAll();
	}
}
