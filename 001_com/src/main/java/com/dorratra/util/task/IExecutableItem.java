package com.dorratra.util.task;

/**
 * A piece of work handed to an {@link IExecutionQueue}.
 */
public interface IExecutableItem
{
	/**
	 * Asked when the item's turn comes: false drops it (the item is then told
	 * {@link #IExecutableItem_executionAborted()} instead of being executed).
	 */
	public boolean IExecutableItem_shouldStillExecute();

	public void IExecutableItem_execute();

	/**
	 * The item was dropped without being executed.
	 */
	public void IExecutableItem_executionAborted();
}
