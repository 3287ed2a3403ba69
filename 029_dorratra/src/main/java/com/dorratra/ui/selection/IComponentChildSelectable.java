package com.dorratra.ui.selection;

import java.awt.Component;

/**
 * A selectable whose commands open their dialogs over a component that is set after it was built.
 */
public interface IComponentChildSelectable
{
	public void setParentComponent(Component parentComponent);
}
