package com.dorratra.introscope.probebuilder.intelligent.analysis;

import com.dorratra.introscope.probebuilder.intelligent.instrumentation.LevelChangeExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one pass at a time change the intelligent instrumentation of classes: the auto
 * instrumentation passes and the level change.
 */
public class ExclusiveExecutionLock
{
	/**
	 * Seconds before a level change that found the lock taken is tried again.
	 */
	private static final long kRetryDelaySeconds = 5;

	private static final AtomicBoolean sExclusive = new AtomicBoolean(false);

	private static ScheduledExecutorService sRetryExecutor;

	/**
	 * @return true if the caller now holds the lock, false if another pass holds it
	 */
	public static boolean getExclusive()
	{
		return sExclusive.compareAndSet(false, true);
	}

	/**
	 * Releases the lock.
	 */
	public static void resetExclusive()
	{
		sExclusive.set(false);
	}

	/**
	 * Runs the level change again after a while, for a level change that found the lock taken.
	 */
	public static synchronized void scheduleLevelChangeExecutor()
	{
		if (sRetryExecutor == null)
		{
			sRetryExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = Executors.defaultThreadFactory().newThread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		sRetryExecutor.schedule(new Runnable()
		{
			public void run()
			{
				LevelChangeExecutor.scheduleExecutor(null);
			}
		}, kRetryDelaySeconds, TimeUnit.SECONDS);
	}
}
