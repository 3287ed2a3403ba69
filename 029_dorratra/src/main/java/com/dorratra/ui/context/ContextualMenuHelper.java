package com.dorratra.ui.context;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.dorratra.ui.swing.ExtendedJMenu;

/**
 * Shows the context menu of the nearest enclosing {@link IContextualMenuProvider} when the user
 * asks for one with the mouse (the platform's popup trigger) or the keyboard.
 */
public class ContextualMenuHelper
	extends MouseAdapter
{
	public ContextualMenuHelper()
	{
	}

	/**
	 * Adds a helper to the component and every component inside it.
	 */
	public static void propogateContextualMenuHelper(Component component)
	{
		component.addMouseListener(new ContextualMenuHelper());
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				propogateContextualMenuHelper(child);
			}
		}
	}

	public void mousePressed(MouseEvent e)
	{
		maybeShow(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showContextMenuIfNecessarySync(e.getComponent(), e.getPoint());
			e.consume();
		}
	}

	/**
	 * Shows the context menu for the point of the component, if an enclosing provider has one.
	 */
	public void showContextMenuIfNecessarySync(Component component, Point point)
	{
		Component provider = component;
		while (provider != null && !(provider instanceof IContextualMenuProvider))
		{
			provider = provider.getParent();
		}
		if (provider == null)
		{
			return;
		}
		Point providerPoint = SwingUtilities.convertPoint(component, point, provider);
		ExtendedJMenu menu = ((IContextualMenuProvider) provider).IContextualMenuProvider_getContextualMenu(providerPoint);
		if (menu == null || menu.getMenuComponentCount() == 0)
		{
			return;
		}
		JPopupMenu popup = menu.getPopupMenu();
		popup.show(component, point.x, point.y);
	}
}
