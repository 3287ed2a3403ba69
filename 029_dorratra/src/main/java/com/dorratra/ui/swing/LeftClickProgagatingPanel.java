package com.dorratra.ui.swing;

import com.dorratra.ui.mouse.LeftClickPropagator;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose left clicks, and those of the components added to it, go to the nearest enclosing
 * left-click interceptor.
 */
public class LeftClickProgagatingPanel
	extends JPanel
{
	private static final long serialVersionUID = -1107012853683380281L;

	public LeftClickProgagatingPanel()
	{
		super();
		addMouseListener(new LeftClickPropagator());
	}

	public LeftClickProgagatingPanel(LayoutManager layout)
	{
		super(layout);
		addMouseListener(new LeftClickPropagator());
	}

	protected void addImpl(Component component, Object constraints, int index)
	{
		super.addImpl(component, constraints, index);
		component.addMouseListener(new LeftClickPropagator());
		LeftClickPropagator.propagateLeftClickPropagator(component);
	}
}
