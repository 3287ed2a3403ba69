package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the downstream listener of cross-process automatic tracing on a daemon thread of its own,
 * every AutotraceCrossprocessWorkerFrequency milliseconds.
 */
public final class DownStreamListenerExecutor
{
	private static ScheduledExecutorService sExecutor;
	private static DownStreamListenerService sWorker;

	private DownStreamListenerExecutor()
	{
	}

	/**
	 * Makes the thread and the worker once; later calls keep them. The high performance
	 * transaction cache must be set first, since the worker reads its GUIDs.
	 */
	public static synchronized void startExecutor(IAgent agent)
	{
		if (sExecutor == null)
		{
			sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = Executors.defaultThreadFactory().newThread(r);
					thread.setName("Introscope DownStream Listener");
					thread.setDaemon(true);
					return thread;
				}
			});
			sWorker = new DownStreamListenerService(AutotraceCrossprocessDownstreamGuidClamp.fValue, agent);
		}
	}

	/**
	 * @return the worker made by startExecutor, or null before it.
	 */
	public static synchronized DownStreamListenerService getDownStreamListenerWorker()
	{
		return sWorker;
	}

	/**
	 * Starts the periodic runs of the worker; without startExecutor nothing is scheduled.
	 */
	public static synchronized void scheduleDownstreamListenerExecutor()
	{
		if (sExecutor != null && sWorker != null)
		{
			long period = AutotraceCrossprocessWorkerFrequency.fValue;
			sExecutor.scheduleWithFixedDelay(sWorker, period, period, TimeUnit.MILLISECONDS);
		}
	}
}
