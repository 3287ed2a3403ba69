/*
 * Base for samplers that act on a repeating interval: it holds the enabled flag, the interval
 * length in seconds and the per-interval count, and registers a heartbeat behavior that calls
 * onDurationExpired. Any change to those three values goes through initMainTimer. initMainTimer
 * closes the old registration via cleanup and registers again only while enabled. Until configure
 * supplies the heartbeat, changes are only stored.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

abstract class IntervalBasedSampler implements ISampler {
	private boolean fEnabled;
	protected int fDuration;
	protected int fSamplesCountPerInterval;

	protected IntervalHeartbeat fTimer;
	private final ITimestampedRunnable fTimerBehavior = new ITimestampedRunnable() {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			IntervalBasedSampler.this.onDurationExpired();
		}
	};
	private IRegisteredBehavior fTimerRegisteredBehavior;
	protected IModuleFeedbackChannel fFeedback;
	
	public void configure(IAgent agent) {
		fFeedback = agent.IAgent_getModuleFeedback();
		fTimer = agent.IAgent_getCommonHeartbeat();
		
		initMainTimer();
	}

	/**
	 * Only reached while a registration exists; subclass overrides extend it to flush their own
	 * state.
	 */
	protected void cleanup() {
		fTimerRegisteredBehavior.close();
		fTimerRegisteredBehavior = null;
	}


	protected void initMainTimer() {
		if (fTimer == null) {
			return;
		}
		if (fTimerRegisteredBehavior != null) {
			cleanup();
		}
		if (!isEnabled()) {
			return;
		}
		String name = name();
		if (fFeedback.isTraceEnabled(kSamplingModule)) {
			fFeedback.trace(kSamplingModule, "Initializing main timer for " + name + ", interval duration is " + fDuration);
		}
		// Duration is held in seconds, while the heartbeat is given milliseconds.
		fTimerRegisteredBehavior = fTimer.addBehavior(fTimerBehavior, "TT Sampling " + name, true, fDuration * 1000, true);
	}


	public void enable(boolean value) {
		// Repeated calls with the same value do not restart the timer.
		if (value == fEnabled) {
			return;
		}
		fEnabled = value;
		initMainTimer();
	}

	protected boolean isEnabled() {
		return fEnabled;
	}

	protected void updateSamplingDuration(int duration) {
		if (duration == fDuration) {
			return;
		}
		fDuration = duration;
		initMainTimer();
	}

	protected void updateSamplesCountPerInterval(int value) {
		if (fSamplesCountPerInterval == value) {
			return;
		}
		fSamplesCountPerInterval = value;
		initMainTimer();
	}

	protected abstract void onDurationExpired();
}
