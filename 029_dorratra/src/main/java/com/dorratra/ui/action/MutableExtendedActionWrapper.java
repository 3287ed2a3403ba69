package com.dorratra.ui.action;

/**
 * A wrapper whose wrapped action can be changed at any time, e.g. a menu item whose command
 * follows the current selection. With no action wrapped it is disabled.
 */
public class MutableExtendedActionWrapper
	extends AExtendedActionWrapper<Object, Object>
{
	private static final long serialVersionUID = 3100616716917651113L;

	public MutableExtendedActionWrapper()
	{
		this(null);
	}

	public MutableExtendedActionWrapper(String name)
	{
		super(null, name);
	}

	public IExtendedAction getExtendedAction()
	{
		return getWrappedExtendedAction();
	}

	/**
	 * Wraps the action instead of the current one; the current one is not torn down.
	 */
	public void setExtendedAction(IExtendedAction action)
	{
		setWrappedExtendedAction(action);
	}

	/**
	 * Tears down the wrapped action and wraps none.
	 */
	public void tearDownWrappedExtendedAction()
	{
		IExtendedAction action = getWrappedExtendedAction();
		setWrappedExtendedAction(null);
		if (action != null)
		{
			action.IExtendedAction_tearDown();
		}
	}
}
