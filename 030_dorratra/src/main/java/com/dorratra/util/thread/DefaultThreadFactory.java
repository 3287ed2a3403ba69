/*
 * Builds unstarted threads named exactly by the given fragment, each with the daemon setting fixed
 * at construction; the shorter form delegates with normal priority.
 */
package com.dorratra.util.thread;

/**
 * Plain threads named after the fragment given, all daemon or all not.
 */
public class DefaultThreadFactory implements IThreadFactory
{
	private final boolean fDaemon;

	public DefaultThreadFactory(boolean daemon)
	{
		fDaemon = daemon;
	}

	public Thread IThreadFactory_createNewThread(String nameFragment, Runnable toRun)
	{
		return IThreadFactory_createNewThread(Thread.NORM_PRIORITY, nameFragment, toRun);
	}

	public Thread IThreadFactory_createNewThread(int priority, String nameFragment, Runnable toRun)
	{
		Thread thread = new Thread(toRun, nameFragment);
		thread.setDaemon(fDaemon);
		// A priority outside 1 to 10 makes setPriority throw IllegalArgumentException.
		thread.setPriority(priority);
		return thread;
	}
}
