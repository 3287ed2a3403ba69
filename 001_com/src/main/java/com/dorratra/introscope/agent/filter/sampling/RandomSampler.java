/*
 * Keeps a counting sampler's samples at random times within each interval. It registers two hot
 * configuration properties, the samples per interval (default 3, at most 500) and the interval
 * length in seconds (default 60), and passes their new values to the inherited update methods.
 * Each time the interval expires it draws that many random millisecond offsets, sorts them and
 * registers one sub-timer behavior per offset. Each sub-timer raises the shared counter when it
 * runs. The live sub-timer array sits in an AtomicReference and is swapped by compare-and-set, and
 * cleanup closes whatever array is current.
 */
package com.dorratra.introscope.agent.filter.sampling;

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

	@Override
	public String name() {
		return "random";
	}

	@Override
	public void configure(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        IStringLocalizer localizer = agent.IAgent_getStringLocalizer();

		// Values above 500 throw from validate rather than being clamped, so the setter below
		// never sees them.
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.random.perinterval.count", 3, null, null, true, false, feedback, kSamplingModule, localizer) {		
			@Override
			public void set(Object value) {
				updateSamplesCountPerInterval(((Integer)value).intValue());
			}

			@Override
			public boolean validate(Object value) {				
				if (!super.validate(value)) {
					return false;
				}			
				if (value != null && ((Integer)value).intValue() > 500) {
					throw new IllegalArgumentException("introscope.agent.transactiontracer.sampling.random.perinterval.count property value " + value
							+ " exceeds maximum allowed " + 500 + " and is ignored");
				}
					
				return true;
			}			
		});
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.random.interval.seconds", 60, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplingDuration(((Integer)value).intValue());
			}
		});
		
		super.configure(agent);
	}

	@Override
	protected void cleanup() {
		// The base cleanup runs first, and then the sub-timers of the current interval are closed.
		super.cleanup();
		killSubtimers();
	}

    /**
     * Closes every behavior in the current array but leaves the reference alone, and returns that
     * same array so the caller can use it as the expected value of a later compare-and-set.
     */
    private IRegisteredBehavior[] killSubtimers() {
        IRegisteredBehavior[] timers = fSubtimers.get();
        for (IRegisteredBehavior timer : timers) {
            timer.close();
        }
        return timers;
    }
    
    @Override
    protected void onDurationExpired() {
        // create N random numbers in range 0..(duration * 1000)-1.  Sort them.
        // register N sub-timer behaviors, with each behavior receiving a time in milliseconds
        for ( ; ; ) {
            // The counter is reset before the new interval's timers exist, so the interval starts
            // with no samples taken.
            fCounter.set(0);
            IRegisteredBehavior[] previous = killSubtimers();
            int ticksCount = fSamplesCountPerInterval;
            int[] ticks = new int[ticksCount];
            // With the default 60 seconds this is 60000, so each offset is in 0..59999 ms.
            int maxValue = fDuration * 1000;
            for (int i = 0; i < ticksCount; ++i) {
                ticks[i] = fRandom.nextInt(maxValue);
            }
            Arrays.sort(ticks);
            if (fFeedback.isTraceEnabled(kSamplingModule)) {
                fFeedback.trace(kSamplingModule, name() + " sampling strategy generated following sample collection points: " + Arrays.toString(ticks) + " (in ms)");
            }
            IRegisteredBehavior[] subtimers = new IRegisteredBehavior[ticksCount];
            for (int i = 0; i < ticksCount; ++i) {
                subtimers[i] = fTimer.addBehavior(fSubTimerBehavior, "TT Sampling " + name() + " #"  + i, true, ticks[i], false, 1);
            }
            // If another thread swapped the array after killSubtimers read it, the swap fails. The
            // timers just made are closed and the whole rebuild, counter reset included, runs
            // again.
            if (fSubtimers.compareAndSet(previous, subtimers)) {
                break;
            }
            for (IRegisteredBehavior subtimer : subtimers) {
                subtimer.close();
            }
        }
    }
    
    /**
     * The counter is raised by one, and any zero or negative value counts as 0, so -2 or 0 becomes
     * 1 and 3 becomes 4. The retry loop keeps concurrent sub-timers from losing increments.
     */
    private void onSubTimerExpired() {
        for ( ; ; ) {
            int existing = fCounter.get();
            int newValue = existing <= 0 ? 1 : existing + 1;
            if (fCounter.compareAndSet(existing, newValue)) {
                break;
            }
        }
    }
    
    private final ITimestampedRunnable fSubTimerBehavior = new ITimestampedRunnable() {
        @Override
        public void ITimestampedRunnable_execute(long nowInMillis) {
            onSubTimerExpired();
        }
    };
    
    // The array is never modified; it is replaced atomically as a whole
    private final AtomicReference<IRegisteredBehavior[]> fSubtimers = new AtomicReference<IRegisteredBehavior[]>(new IRegisteredBehavior[0]);
}
