package com.dorratra.util.thread;

/**
 * Makes the threads of a component, so that its owner decides their names, priority, daemon
 * state and class loader. The threads are returned unstarted.
 */
public interface IThreadFactory
{
	public Thread IThreadFactory_createNewThread(String nameFragment, Runnable toRun);

	public Thread IThreadFactory_createNewThread(int priority, String nameFragment, Runnable toRun);
}
