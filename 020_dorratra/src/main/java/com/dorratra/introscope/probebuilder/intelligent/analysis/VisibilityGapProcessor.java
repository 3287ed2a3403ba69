/*
 * Triggers visibility gap processing on each heartbeat: every call schedules an
 * AutoInstrumentationWorker of type VISIBILITYGAP to run at once on a private single-thread
 * executor. The executor and the worker are created on the first call and reused after that. The
 * same executor is handed to the worker, so the reload batches it schedules also run on that one
 * thread.
 */
package com.dorratra.introscope.probebuilder.intelligent.analysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.thread.IThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VisibilityGapProcessor implements ITimestampedRunnable {

	private IAgent fAgent;
	Module fModule;
	private ScheduledExecutorService executor;

	private Runnable fAutoInstrumentationWorker;

	public VisibilityGapProcessor(IAgent agent, Module kmodule) {
		this.fAgent = agent;
		this.fModule = kmodule;
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		/**
		 * Run periodically. Creates the executor and the worker on first use,
		 * then schedules the worker to run immediately.
		 */

		fAgent.IAgent_getModuleFeedback().debug(fModule,
				"Intelligent Instrumentation Visibility Gap Processor activated");

		// The worker field doubles as the started flag; startExecutor has to run before
		// scheduleExecutor, or executor is still null.
		if (fAutoInstrumentationWorker == null) {
			startExecutor();
		}
		scheduleExecutor();

	}

	static class VisibilityGapThreadFactory implements ThreadFactory {
		final IThreadFactory agentFactory;
		final AtomicInteger threadNumber = new AtomicInteger(1);

		VisibilityGapThreadFactory(IAgent agent) {
			this.agentFactory = agent.IAgent_getAgentThreadFactory();
		}

		public Thread newThread(Runnable r) {
			// Thread numbers start at 1 and go up by one for each thread created, with each thread
			// built by the agent's own thread factory.
			Thread t = agentFactory.IThreadFactory_createNewThread(
					"Visibility Gap Processor " + threadNumber.getAndIncrement(), r);

			return t;
		}
	}

	public void startExecutor() {
		this.executor = Executors
				.newSingleThreadScheduledExecutor(new VisibilityGapThreadFactory(fAgent));
		fAutoInstrumentationWorker = new AutoInstrumentationWorker(fAgent,
				fModule, executor,
				AutoInstrumentationWorker.WorkerType.VISIBILITYGAP);

	}

	public void scheduleExecutor() {

		executor.schedule(fAutoInstrumentationWorker, 0, TimeUnit.SECONDS);
	}

}
