/*
 * Releases its per-interval slots at random moments instead of all at once. On each interval
 * expiry it zeroes the counter, closes the previous sub-timers and registers one heartbeat
 * behavior per slot at a random millisecond offset within the interval. Each sub-timer that fires
 * adds a slot. The registrations are kept in fSubtimers so they can be closed on the next expiry
 * or on cleanup.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

final class RandomSampler extends IntervalBasedCountingSampler {
	private final Random fRandom = new Random();
	private final ITimestampedRunnable fSubTimerBehavior = new ITimestampedRunnable() {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			onSubTimerExpired();
		}
	};
		
	/**
	 * Starts as an empty array, so the first killSubtimers has nothing to close.
	 */
	private final AtomicReference<IRegisteredBehavior[]> fSubtimers = new AtomicReference<IRegisteredBehavior[]>(new IRegisteredBehavior[0]);

	public String name() {
		return "random";
	}

	public void configure(IAgent agent) {
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.random.perinterval.count", 12, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplesCountPerInterval((Integer)value);
			}
			
			@Override
			public boolean validate(Object value) {
				if(!super.validate(value))
					return false;
				
				final int MAX_VALUE = 500;
				if(value!=null && (Integer)value > MAX_VALUE)
					throw new IllegalArgumentException("introscope.agent.transactiontracer.sampling.random.perinterval.count" + " property value " + value + " exceeds maximum allowed " + MAX_VALUE +
							" and is ignored");
				return true;
			}
		});
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.random.interval.seconds", 60, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplingDuration((Integer)value);
			}
		});

		super.configure(agent);
	}

	@Override
	protected void cleanup() {
		// The main timer is closed before the sub-timers.
		super.cleanup();
		killSubtimers();
	}
	
	private IRegisteredBehavior[] killSubtimers() {
		final IRegisteredBehavior[] timers = fSubtimers.get();
		for (IRegisteredBehavior timer: timers) {
			timer.close();
		}
		return timers;
	}

	@Override
	protected void onDurationExpired() {
		do {
			// Slots left over from the previous interval are dropped.
			fCounter.set(0);
			IRegisteredBehavior[] previous = killSubtimers();
			final int ticksCount = fSamplesCountPerInterval;
			final int ticks[] = new int[ticksCount];
			// nextInt needs ms above zero; with 60 seconds and a count of 12, twelve offsets are
			// drawn from 0 to 59999.
			final int ms = fDuration * 1000;
			for (int i = 0; i < ticksCount; i++) {
				ticks[i] = fRandom.nextInt(ms);
			} 
			// Sorted, so sub-timer #0 is the earliest and the trace lists the points in time
			// order.
			Arrays.sort(ticks);
			if (fFeedback.isTraceEnabled(kSamplingModule)) {
				fFeedback.trace(kSamplingModule, name() + " sampling strategy generated following sample collection points: " + Arrays.toString(ticks) + " (in ms)");
			}
			final IRegisteredBehavior[] subtimers = new IRegisteredBehavior[ticksCount];
			for (int i = 0; i < ticksCount; i++) {
				subtimers[i] = fTimer.addBehavior(fSubTimerBehavior, "TT Sampling " + name() + " #" + i, true, ticks[i], false, 1);
			}
			// If another run replaced fSubtimers after previous was read, the fresh registrations
			// are closed and the whole setup is retried.
			if (fSubtimers.compareAndSet(previous, subtimers)) {
				break;
			} else {
				for (IRegisteredBehavior subtimer: subtimers) {
					subtimer.close();
				}
			}
		} while (true);
		
	}

	/**
	 * Adds one slot and lifts any negative count straight to 1, so NO answers given since the last
	 * slot cannot swallow it: -5 becomes 1, and 2 becomes 3.
	 */
	private void onSubTimerExpired() {
		int existing, newValue;
		do {
			existing = fCounter.get();
			newValue = existing <= 0 ? 1 : existing + 1;
		} while (!fCounter.compareAndSet(existing, newValue));
	}
}
