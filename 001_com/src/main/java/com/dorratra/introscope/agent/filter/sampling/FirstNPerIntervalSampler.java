/*
 * Lets through the first N transactions of each interval, with a default of 15 per 15 seconds. The
 * inherited shouldSample decrements a counter, and each timer expiry sets the counter back to N.
 * The two hot properties feed the count and duration into the base class.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

final class FirstNPerIntervalSampler extends IntervalBasedCountingSampler
	{

	public String name() { return "firstn"; }

	@Override
	public void configure(final IAgent agent)
		{
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		configManager.add(new PositiveIntegerConfigurationProperty
				("introscope.agent.transactiontracer.sampling.perinterval.count", 15, null, null, true, false, feedback, kSamplingModule, localizer)
			{
			@Override public void set(Object value)
				{
				updateSamplesCountPerInterval((Integer)value);
				}
			});
		configManager.add(new PositiveIntegerConfigurationProperty
				("introscope.agent.transactiontracer.sampling.interval.seconds", 15, null, null, true, false, feedback, kSamplingModule, localizer)
			{
			@Override public void set(Object value)
				{
				updateSamplingDuration((Integer)value);
				}
			});

		super.configure(agent);
		}

	@Override
	protected void onDurationExpired()
		{
		// Set, not added, so unused allowance does not carry over and negative values from
		// decrements past zero are wiped. The counter starts at 0, so nothing is allowed until the
		// first expiry.
		fCounter.set(fSamplesCountPerInterval);
		
		if(fFeedback.isTraceEnabled(kSamplingModule))
			{
			fFeedback.trace(kSamplingModule, name() + " sampling strategy reset available samples back to " + fSamplesCountPerInterval);
			}
		}
	}
