package com.dorratra.util.heartbeat;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One thread that runs registered behaviors at their intervals. Each behavior first runs one
 * period after it is added (or at the start time given), then every period, until it is removed,
 * closed or has run as many times as asked. Behaviors run one after another in the order they fall
 * due, so a slow behavior delays the others. A behavior that throws is logged and stays
 * registered.
 * <p>
 * A behavior added with fixedRate runs at a steady rate: its next run is one period after the
 * time it was due, so the time a run takes does not add up. Otherwise the next run is one period
 * after the previous run ended. The thread starts with {@link #start()}.
 */
public class IntervalHeartbeat
{
	/** Every heartbeat made, for {@link #debugLogAll(IModuleFeedbackChannel)}; held weakly. */
	private static final Map<IntervalHeartbeat, Boolean> sAllHeartbeats = Collections.synchronizedMap(new WeakHashMap<IntervalHeartbeat, Boolean>());

	private final String fName;
	private final IThreadFactory fThreadFactory;
	private final IModuleFeedbackChannel fFeedback;
	private final long fMinimumPeriodInMillis;

	/** Guards fNodes, fThread and fTornDown; the thread waits on it. */
	private final Object fLock = new Object();
	private final List<BehaviorNode> fNodes = new ArrayList<BehaviorNode>();
	private Thread fThread;
	private boolean fTornDown;

	public IntervalHeartbeat(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		this(name, null, feedback, localizer, 0L);
	}

	public IntervalHeartbeat(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, long minimumPeriodInMillis)
	{
		this(name, null, feedback, localizer, minimumPeriodInMillis);
	}

	public IntervalHeartbeat(String name, IThreadFactory threadFactory, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		this(name, threadFactory, feedback, localizer, 0L);
	}

	/**
	 * @param threadFactory makes the heartbeat's thread; without one a daemon thread is made
	 * @param minimumPeriodInMillis the period the heartbeat was set up for, given back by
	 *            {@link #getMinimumPeriodInMillis()}
	 */
	public IntervalHeartbeat(String name, IThreadFactory threadFactory, IModuleFeedbackChannel feedback, IStringLocalizer localizer, long minimumPeriodInMillis)
	{
		fName = name;
		fThreadFactory = (threadFactory != null) ? threadFactory : new DefaultThreadFactory(true);
		fFeedback = feedback;
		fMinimumPeriodInMillis = minimumPeriodInMillis;
		sAllHeartbeats.put(this, Boolean.TRUE);
	}

	// ===========================================================
	// Registration
	// ===========================================================

	/**
	 * Adds a behavior that runs every period until it is removed.
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, boolean fixedRate)
	{
		return addBehavior(runnable, name, enabled, periodInMillis, fixedRate, 0);
	}

	/**
	 * Adds a behavior that runs executionCount times, one period apart, and is then removed. A
	 * count of 0 or less runs it until it is removed.
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, boolean fixedRate, int executionCount)
	{
		return add(new BehaviorNode(runnable, name, enabled, periodInMillis, fixedRate, executionCount,
				System.currentTimeMillis() + Math.max(periodInMillis, 0L)));
	}

	/**
	 * Adds a behavior whose first run is at firstRunTimeInMillis and that then runs every period.
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, long firstRunTimeInMillis)
	{
		return add(new BehaviorNode(runnable, name, enabled, periodInMillis, false, 0, firstRunTimeInMillis));
	}

	private IRegisteredBehavior add(BehaviorNode node)
	{
		synchronized (fLock)
		{
			fNodes.add(node);
			fLock.notifyAll();
		}
		return node;
	}

	/**
	 * Removes a behavior; a run in progress finishes. A null or unknown behavior is ignored. Returns
	 * true if the behavior was registered.
	 */
	public boolean removeBehavior(IRegisteredBehavior behavior)
	{
		if (behavior == null)
		{
			return false;
		}
		synchronized (fLock)
		{
			boolean removed = fNodes.remove(behavior);
			fLock.notifyAll();
			return removed;
		}
	}

	public int getBehaviorCount()
	{
		synchronized (fLock)
		{
			return fNodes.size();
		}
	}

	public long getMinimumPeriodInMillis()
	{
		return fMinimumPeriodInMillis;
	}

	// ===========================================================
	// Life cycle
	// ===========================================================

	/**
	 * Starts the heartbeat's thread. A second call, or a call after
	 * {@link #tearDownIntervalHeartbeat()}, does nothing.
	 */
	public void start()
	{
		Thread thread;
		synchronized (fLock)
		{
			if (fThread != null || fTornDown)
			{
				return;
			}
			thread = fThreadFactory.IThreadFactory_createNewThread(fName, new Runnable()
			{
				public void run()
				{
					runLoop();
				}
			});
			fThread = thread;
		}
		thread.start();
	}

	/**
	 * Stops the thread once the behavior it runs, if any, returns, and removes every behavior.
	 */
	public void tearDownIntervalHeartbeat()
	{
		synchronized (fLock)
		{
			fTornDown = true;
			fNodes.clear();
			fLock.notifyAll();
		}
		sAllHeartbeats.remove(this);
	}

	private void runLoop()
	{
		while (true)
		{
			BehaviorNode due = null;
			long now;
			synchronized (fLock)
			{
				if (fTornDown)
				{
					return;
				}
				now = System.currentTimeMillis();
				for (BehaviorNode node : fNodes)
				{
					if (node.fEnabled && (due == null || node.fNextRunTime < due.fNextRunTime))
					{
						due = node;
					}
				}
				if (due == null || due.fNextRunTime > now)
				{
					try
					{
						if (due == null)
						{
							fLock.wait();
						}
						else
						{
							fLock.wait(due.fNextRunTime - now);
						}
					}
					catch (InterruptedException e)
					{
						return;
					}
					continue;
				}
				due.fRescheduled = false;
			}

			runBehavior(due, now);

			synchronized (fLock)
			{
				due.afterRun(now, System.currentTimeMillis());
			}
		}
	}

	private void runBehavior(BehaviorNode node, long now)
	{
		try
		{
			node.fRunnable.ITimestampedRunnable_execute(now);
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			if (fFeedback != null)
			{
				fFeedback.error("Heartbeat " + fName + ": behavior " + node.fName + " failed: " + t);
				fFeedback.verbose(t);
			}
		}
	}

	// ===========================================================
	// Diagnostics
	// ===========================================================

	/**
	 * Logs every heartbeat still in use and its behaviors at info level.
	 */
	public static void debugLogAll(IModuleFeedbackChannel feedback)
	{
		List<IntervalHeartbeat> heartbeats;
		synchronized (sAllHeartbeats)
		{
			heartbeats = new ArrayList<IntervalHeartbeat>(sAllHeartbeats.keySet());
		}
		for (IntervalHeartbeat heartbeat : heartbeats)
		{
			feedback.info(heartbeat.toString());
		}
	}

	public String toString()
	{
		StringBuilder b = new StringBuilder("Heartbeat ").append(fName);
		synchronized (fLock)
		{
			b.append(" (").append(fNodes.size()).append(" behaviors)");
			for (Iterator<BehaviorNode> it = fNodes.iterator(); it.hasNext();)
			{
				b.append("\n\t").append(it.next());
			}
		}
		return b.toString();
	}

	// ===========================================================
	// Behavior handle
	// ===========================================================

	/**
	 * A registered behavior. Its fields are guarded by the heartbeat's lock.
	 */
	public class BehaviorNode implements IRegisteredBehavior
	{
		private final ITimestampedRunnable fRunnable;
		private final String fName;
		private final boolean fFixedRate;
		private final int fExecutionCount;
		private boolean fEnabled;
		private long fPeriod;
		private long fNextRunTime;
		private int fRuns;
		/** Set when scheduleForNow is called during a run, so the run keeps that time. */
		private boolean fRescheduled;

		private BehaviorNode(ITimestampedRunnable runnable, String name, boolean enabled, long period, boolean fixedRate, int executionCount, long firstRunTime)
		{
			fRunnable = runnable;
			fName = name;
			fEnabled = enabled;
			fPeriod = period;
			fFixedRate = fixedRate;
			fExecutionCount = executionCount;
			fNextRunTime = firstRunTime;
		}

		/**
		 * Moves the next run to the given time; the new time takes effect when the heartbeat next
		 * looks at its behaviors, which enabling the behavior brings about at once.
		 */
		public void scheduleForNow(long timeInMillis)
		{
			synchronized (fLock)
			{
				fNextRunTime = timeInMillis;
				fRescheduled = true;
				fLock.notifyAll();
			}
		}

		public void IRegisteredBehavior_setEnableState(boolean enabled)
		{
			synchronized (fLock)
			{
				fEnabled = enabled;
				fLock.notifyAll();
			}
		}

		public boolean IRegisteredBehavior_isActive()
		{
			synchronized (fLock)
			{
				return fEnabled && fNodes.contains(this);
			}
		}

		public void IRegisteredBehavior_setPeriod(long periodInMillis)
		{
			synchronized (fLock)
			{
				fPeriod = periodInMillis;
			}
		}

		public long IRegisteredBehavior_getPeriod()
		{
			synchronized (fLock)
			{
				return fPeriod;
			}
		}

		public void close()
		{
			removeBehavior(this);
		}

		/**
		 * Counts the run and sets the next one, or removes the behavior once it has run as often
		 * as asked.
		 */
		private void afterRun(long startTime, long endTime)
		{
			fRuns++;
			if (fExecutionCount > 0 && fRuns >= fExecutionCount)
			{
				fNodes.remove(this);
				return;
			}
			if (fRescheduled)
			{
				return;
			}
			// At least 1 ms apart, so a period of 0 cannot keep the thread busy.
			long period = Math.max(fPeriod, 1L);
			if (fFixedRate)
			{
				long next = fNextRunTime + period;
				if (next <= endTime)
				{
					// Runs that fell due while this one ran are skipped, not made up for.
					next += ((endTime - next) / period + 1) * period;
				}
				fNextRunTime = next;
			}
			else
			{
				fNextRunTime = endTime + period;
			}
		}

		public String toString()
		{
			return fName + " [period " + fPeriod + " ms, " + (fEnabled ? "enabled" : "disabled") + ", next run at " + fNextRunTime + ", runs " + fRuns + "]";
		}
	}
}
