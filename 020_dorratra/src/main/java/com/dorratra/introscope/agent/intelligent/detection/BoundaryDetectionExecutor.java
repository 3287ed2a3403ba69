/*
 * Holds one process-wide scheduled thread pool that runs the periodic boundary detection jobs.
 * init builds the pool from the configured size and hands it to the entry-point anomaly detector.
 * It schedules entry-point jobs only when entry-point detection is not shut down, and keeps their
 * futures in epFutures. Exit-point candidate finding, its optional circuit breaker and file
 * persistence are always scheduled, and their futures are not kept. cancelEntryPointTasks and
 * isEntryPointTasksActive act only on epFutures.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.AnomalyDetector;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointCandidateFinder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointPersistenceService;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointRTAnomalyDetector;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecordingController;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointCandidateFinder;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointDetectionConfiguration;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BoundaryDetectionExecutor {

	/**
	 * Built once in init, from a factory whose threads are daemons, so the pool does not keep the
	 * JVM alive.
	 */
	private static ScheduledExecutorService schedulor;
	/**
	 * Set to true only after every job has been scheduled; once true, init returns without doing
	 * anything.
	 */
	private static volatile boolean initialized = false;
	/**
	 * Seconds before the first run of each candidate finder.
	 */
	private static final long INITIAL_DELAY = 15;
	/**
	 * A concurrent queue, so cancelEntryPointTasks and isEntryPointTasksActive can iterate it
	 * without ConcurrentModificationException.
	 */
	private static Collection<ScheduledFuture<?>> epFutures = new ConcurrentLinkedQueue<ScheduledFuture<?>>();
	
	public static void init(IAgent agent) {
		if(!initialized) {
			int poolSize = IntelligentInstrumentationConfig.INSTANCE.getBoundaryDetectionThreadPoolSize();			
			schedulor = Executors.newScheduledThreadPool(poolSize, new DefaultThreadFactory());
			Logger.logDebugMessage("Automatic boundary detection executor initiated.");
			EntryPointRTAnomalyDetector.initializeHelper(agent);
			EntryPointRTAnomalyDetector.setScheduler(schedulor);
			boolean epServiceOn = !EntryPointDetectionConfiguration.isEntryPointShutdown();
			if(epServiceOn) {
				// The candidate finder first runs after 15 seconds, then repeats at the configured
				// interval in seconds.
				epFutures.add(schedulor.scheduleAtFixedRate(EntryPointCandidateFinder.getInstance(), INITIAL_DELAY, EntryPointDetectionConfiguration.getCandidateFinderInterval(), TimeUnit.SECONDS));
				AnomalyDetector detector = EntryPointPersistenceService.getInstance();
				// The anomaly detector first runs after 1 minute and repeats at its interval in
				// minutes, unlike the jobs around it, which use seconds.
				epFutures.add(schedulor.scheduleAtFixedRate(detector, 1, EntryPointDetectionConfiguration.getAnomalyDetectorInterval(), TimeUnit.MINUTES));
				if (EntryPointDetectionConfiguration.isCircuitBreakerEnabled()) {					
					int entryPointCbInterval = EntryPointDetectionConfiguration.getCircuitBreakerInterval(); 
					// The circuit breaker uses its interval for both the first delay and the
					// period. For example, an interval of 30 gives runs at 30, 60 and 90 seconds.
					epFutures.add(schedulor.scheduleAtFixedRate(StackTraceRecordingController.getInstance(), entryPointCbInterval, entryPointCbInterval, TimeUnit.SECONDS)); // circuit breaker
				}
			}
			// Exit-point jobs are scheduled even when entry-point detection is shut down. Their
			// futures are not tracked, so cancelEntryPointTasks leaves them running.
			schedulor.scheduleAtFixedRate(ExitPointCandidateFinder.getInstance(), INITIAL_DELAY, ExitPointDetectionConfiguration.getCandidateFinderInterval(), TimeUnit.SECONDS);
			if (ExitPointDetectionConfiguration.isCircuitBreakerEnabled()) {
				int exitPointCbInterval = ExitPointDetectionConfiguration.getCircuitBreakerInterval();
				schedulor.scheduleAtFixedRate(StackTraceRecorder.getExitPointRecorder(), exitPointCbInterval, exitPointCbInterval, TimeUnit.SECONDS); // circuit breaker
			}			
			// Persistence first runs after 20 seconds, then repeats at the configured interval,
			// unboxed with intValue.
			schedulor.scheduleAtFixedRate(new FilePersistenceService(agent), 20, IntelligentInstrumentationConfig.INSTANCE.getPersistencyServiceFrequencyInterval().intValue(), TimeUnit.SECONDS);
			initialized = true;
		}
	}
	
	/**
	 * Names threads agent-ii-abt-pool-N-thread-M, where N counts factories created in the JVM and
	 * M counts threads from this factory, both starting at 1. For example, the first factory's
	 * second thread is agent-ii-abt-pool-1-thread-2.
	 */
	private static class DefaultThreadFactory implements ThreadFactory {
		private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private static final ThreadGroup THREAD_GROUP = new ThreadGroup("Agent - Intelligent Instrumentation Boundary Detection Thread Group");
        private final AtomicInteger threadNumber;
        private final String namePrefix;

        DefaultThreadFactory() {
        	threadNumber = new AtomicInteger(1);
        	namePrefix = "agent-ii-abt-pool-" +
        			POOL_NUMBER.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(THREAD_GROUP, r,
                                  namePrefix + threadNumber.getAndIncrement());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
	}
	/**
	 * cancel(false) lets a run already in progress finish but stops later runs. The futures stay
	 * in the queue, so isEntryPointTasksActive returns false afterwards.
	 */
	public static void cancelEntryPointTasks() {
		Logger.logDebugMessage("Cancelling EntryPoint scheduled tasks");
		for (ScheduledFuture<?> f : epFutures) {
			f.cancel(false);
		}
	}
	
	/**
	 * Returns true if any tracked entry-point future is not cancelled. It returns false when none
	 * were scheduled, for example when entry-point detection was shut down at init.
	 */
	static boolean isEntryPointTasksActive() {
		for (ScheduledFuture<?> f : epFutures) {
			if (!f.isCancelled()) {
				return true;
			}
		}
		return false;
	}
}
