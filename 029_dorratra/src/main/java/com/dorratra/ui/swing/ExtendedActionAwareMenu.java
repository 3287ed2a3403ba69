package com.dorratra.ui.swing;

/**
 * A menu built from extended actions; its items follow their actions' names and enabled states,
 * and tearing it down tears the actions down.
 */
public class ExtendedActionAwareMenu
	extends ExtendedJMenu
{
	private static final long serialVersionUID = 1897000290785004612L;

	public ExtendedActionAwareMenu()
	{
		super();
	}

	public ExtendedActionAwareMenu(String name)
	{
		super(name);
	}

	public ExtendedActionAwareMenu(String name, boolean isSubMenu)
	{
		super(name, isSubMenu);
	}
}
