/*
 * Answers YES to the first N shouldSample calls in each interval and NO after that, with N and the
 * interval length in seconds both defaulting to 15. Each expiry of the base timer resets the
 * counter to the configured count.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

final class FirstNPerIntervalSampler extends IntervalBasedCountingSampler {
	public String name() {
		return "firstn";
	}
	
	public void configure(IAgent agent) {
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.perinterval.count", 15, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplesCountPerInterval((Integer)value);
			}
		});
		// Interval length in seconds, passed to updateSamplingDuration, which restarts the timer.
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.interval.seconds", 15, null, null, true, false, feedback, kSamplingModule, localizer) {
			@Override
			public void set(Object value) {
				updateSamplingDuration((Integer)value);
			}
		});
		
		super.configure(agent);
	}
	
	@Override
	protected void onDurationExpired() {
		// Setting rather than adding means unused slots never carry over: with the default count,
		// a counter left at 4 and one driven to -3 both become 15.
		fCounter.set(fSamplesCountPerInterval);
		if (fFeedback.isTraceEnabled(kSamplingModule)) {
			fFeedback.trace(kSamplingModule, name() + " sampling strategy reset available samples back to " + fSamplesCountPerInterval);
		}
	}
}
