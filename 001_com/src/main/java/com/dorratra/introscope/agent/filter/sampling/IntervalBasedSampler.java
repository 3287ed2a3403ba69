/*
 * Base for samplers working in fixed intervals on the agent's common heartbeat. It holds the
 * enabled flag, the interval length in seconds and the per-interval count. Any real change to
 * these goes through initMainTimer, which closes the existing registration via cleanup and
 * registers again only when enabled. Each firing calls the subclass's onDurationExpired.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

abstract class IntervalBasedSampler implements ISampler
	{

	private boolean fEnabled;
	protected int fDuration;
	protected int fSamplesCountPerInterval;
	protected IntervalHeartbeat fTimer;
	private final ITimestampedRunnable fTimerBehavior = 
		new ITimestampedRunnable()
			{
			public void ITimestampedRunnable_execute(long nowInMillis)
				{
				onDurationExpired();
				}
			};
	private IRegisteredBehavior fTimerRegisteredBehavior;
	protected IModuleFeedbackChannel fFeedback;

	@Override public void configure(IAgent agent)
		{
		fFeedback = agent.IAgent_getModuleFeedback();
		fTimer = agent.IAgent_getCommonHeartbeat();
		initMainTimer();
		}

	/**
	 * Assumes a registration exists; initMainTimer calls it only when one does.
	 */
	protected void cleanup()
		{
		fTimerRegisteredBehavior.close();
		fTimerRegisteredBehavior = null;
		}

	protected void initMainTimer()
		{
		// Before configure there is no heartbeat, so setting changes take effect only after
		// configure.
		if (fTimer == null) { return; }

		if (fTimerRegisteredBehavior != null) { cleanup(); }

		// Disabling therefore leaves the timer closed and unregistered.
		if (!isEnabled()) { return; }

		final String name = name();

		if(fFeedback.isTraceEnabled(kSamplingModule))
			{
			fFeedback.trace(kSamplingModule, "Initializing main timer for " + name + ", interval duration is " + fDuration);
			}
		// Seconds are converted to milliseconds: 60 becomes 60000.
		fTimerRegisteredBehavior = fTimer.addBehavior(fTimerBehavior, "TT Sampling " + name, true, fDuration * 1000, true);
		}

	public void enable(boolean value) 
		{
		// Setting the same value does nothing, which avoids a re-registration and, in statistical
		// samplers, rejecting pending elements.
		if(value == fEnabled) { return; }
		fEnabled = value;
		initMainTimer();
		}


	protected boolean isEnabled(){ return fEnabled; }

	protected abstract void onDurationExpired();

	protected void updateSamplingDuration(int duration)
		{
		if(duration == fDuration) { return; }
		fDuration = duration;
		initMainTimer();
		}

	protected void updateSamplesCountPerInterval(int value)
		{
		if(fSamplesCountPerInterval == value) { return; }
		fSamplesCountPerInterval = value;
		initMainTimer();
		}

	}
