package com.dorratra.ui.dnd;

import com.dorratra.ui.IGenericServices;

import java.awt.Component;
import java.awt.Container;
import java.awt.dnd.DropTarget;

import javax.swing.JComponent;

/**
 * Puts drop targets on whole component trees.
 */
public final class DnDUtils
{
	private DnDUtils()
	{
	}

	/**
	 * Makes the component and everything inside it accept drops through the conspirator.
	 */
	public static void initTopLevelDragAndDrop(IGenericServices genericServices, Component component,
		IExtendedDropTargetConspirator conspirator)
	{
		new ExtendedDropTarget(genericServices, component, conspirator);
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				initTopLevelDragAndDrop(genericServices, child, conspirator);
			}
		}
	}

	/**
	 * Makes drops on the component and everything inside it go where drops on its nearest enclosing
	 * drop target go, instead of to Swing's own drop targets (e.g. text fields'). Must be called on
	 * the Swing thread.
	 */
	public static void propagateDefaultDropTargetSync(IGenericServices genericServices, Component component)
	{
		ExtendedDropTarget enclosing = null;
		for (Component parent = component.getParent(); parent != null && enclosing == null; parent = parent.getParent())
		{
			if (parent.getDropTarget() instanceof ExtendedDropTarget)
			{
				enclosing = (ExtendedDropTarget) parent.getDropTarget();
			}
		}
		propagate(genericServices, component, enclosing);
	}

	private static void propagate(IGenericServices genericServices, Component component, ExtendedDropTarget enclosing)
	{
		DropTarget own = component.getDropTarget();
		if (own instanceof ExtendedDropTarget)
		{
			enclosing = (ExtendedDropTarget) own;
		}
		else if (enclosing != null)
		{
			new ExtendedDropTarget(genericServices, component, enclosing.getConspirator());
		}
		else if (own != null && component instanceof JComponent)
		{
			// no enclosing target: Swing's own target is taken away, so the drop goes up
			component.setDropTarget(null);
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				propagate(genericServices, child, enclosing);
			}
		}
	}
}
