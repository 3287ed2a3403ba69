package com.dorratra.util.task;

/**
 * Lets whoever watches a long task (such as a user interface) pause or stop it: the task calls
 * in at its steps and reports how it ended.
 */
public interface IInterruptSource
{
	/**
	 * Returns once the task may go on (blocks while it is paused).
	 */
	public void IInterruptSource_pauseIfNecessary();

	/**
	 * @return true if the task is to stop
	 */
	public boolean IInterruptSource_shouldStop();

	/**
	 * The task stopped before its end.
	 */
	public void IInterruptSource_hasCancelled();

	/**
	 * The task ran to its end.
	 */
	public void IInterruptSource_hasFinished();
}
