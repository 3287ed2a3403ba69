package com.dorratra.ui.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that holds one component, at the component's size: adding another replaces it. It is
 * used to show a background color around a component.
 */
public class OneChildJPanel
	extends JPanel
{
	private static final long serialVersionUID = -7052098893307463154L;

	public OneChildJPanel()
	{
		super(new BorderLayout());
	}

	protected void addImpl(Component component, Object constraints, int index)
	{
		removeAll();
		super.addImpl(component, BorderLayout.CENTER, -1);
	}
}
