package com.dorratra.ui.mouse;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;

/**
 * Adds a mouse listener to a component and every component inside it.
 */
public final class MouseListenerPropagator
{
	private MouseListenerPropagator()
	{
	}

	public static void propagateMouseListenerPropagator(Component component, MouseListener listener)
	{
		component.addMouseListener(listener);
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				propagateMouseListenerPropagator(child, listener);
			}
		}
	}
}
