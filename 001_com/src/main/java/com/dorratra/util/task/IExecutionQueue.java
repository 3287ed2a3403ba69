package com.dorratra.util.task;

/**
 * Executes the items handed to it, one after another, in the order they came.
 */
public interface IExecutionQueue
{
	public void IExecutionQueue_addExecutableItem(IExecutableItem item);
}
