/*
 * Scores each transaction by its duration, negated when fastestN is set, so the base class keeps
 * either the slowest or the fastest transactions of each interval. configure registers a
 * per-interval count and an interval length under variant-specific property names, then lets the
 * base class set up the timer.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class FastestNSlowestNStatisticalSampler extends BaseStatisticalSampler {
	private final boolean fastestN;
	
	public FastestNSlowestNStatisticalSampler(boolean fastestN) {
		this.fastestN = fastestN;
	}

	@Override
	protected long appraise(ISamplingInput input) {
		// Negation makes short durations score high: a 100 ms transaction scores -100, which beats
		// the -300 of a 300 ms one.
		return fastestN ?  -input.duration() : input.duration();
	}

	public String name() {
		return fastestN ? "fastestn" : "slowestn";
	}

	@Override
	public void configure(IAgent agent) {
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		final String propertyName = fastestN ? "introscope.agent.transactiontracer.sampling.fastestn.perinterval.count" : "introscope.agent.transactiontracer.sampling.slowestn.perinterval.count";
		// Defaults to keeping 2 per interval for fastestn and 5 for slowestn.
		configManager.add(new PositiveIntegerConfigurationProperty(propertyName, fastestN ? 2: 5, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplesCountPerInterval((Integer)value);
			}
			
			@Override
			public boolean validate(Object value) {
				if(!super.validate(value))
					return false;
				
				final int MAX_VALUE = 50;
				// Values above 50 throw instead of returning false, and only after the inherited
				// check has passed.
				if(value!=null && (Integer)value > MAX_VALUE)
					throw new IllegalArgumentException(propertyName + " property value " + value + " exceeds maximum allowed " + MAX_VALUE +
							" and is ignored");
				return true;
			}
		});
		// Interval length in seconds, with a default of 60 for both variants.
		configManager.add(new PositiveIntegerConfigurationProperty(fastestN ? "introscope.agent.transactiontracer.sampling.fastestn.interval.seconds" : "introscope.agent.transactiontracer.sampling.slowestn.interval.seconds", 60, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplingDuration((Integer)value);
			}
		});		
		
		super.configure(agent);
	}
		
}
