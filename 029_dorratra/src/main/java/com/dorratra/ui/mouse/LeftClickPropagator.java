package com.dorratra.ui.mouse;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Hands the left clicks on a component to the nearest enclosing {@link ILeftClickInterceptor}.
 */
public class LeftClickPropagator
	extends MouseAdapter
{
	public LeftClickPropagator()
	{
	}

	/**
	 * Adds a propagator to the components inside the component (not to itself, which may be the
	 * interceptor).
	 */
	public static void propagateLeftClickPropagator(Component component)
	{
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				child.addMouseListener(new LeftClickPropagator());
				propagateLeftClickPropagator(child);
			}
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e))
		{
			return;
		}
		for (Component parent = e.getComponent().getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof ILeftClickInterceptor)
			{
				((ILeftClickInterceptor) parent).ILeftClickInterceptor_leftClick(e);
				return;
			}
		}
	}
}
