package com.dorratra.util.task;

/**
 * An {@link IExecutableItem} that always executes when its turn comes.
 */
public abstract class ASimpleExecutableItem implements IExecutableItem
{
	public boolean IExecutableItem_shouldStillExecute()
	{
		return true;
	}

	public void IExecutableItem_executionAborted()
	{
	}
}
