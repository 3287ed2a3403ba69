/*
 * Statistical sampler keeping either the fastest or the slowest transactions per interval,
 * depending on the constructor flag. The score is the duration, negated for fastest mode, so one
 * heap ordering serves both modes: 30 ms and 80 ms score -30 and -80. configure registers two hot
 * properties, a per-interval count (default 2 for fastest, 5 for slowest, capped at 50) and an
 * interval length in seconds (default 60). Their setters feed the base class.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class FastestNSlowestNStatisticalSampler extends BaseStatisticalSampler
	{
	private final boolean fastestN;

	public FastestNSlowestNStatisticalSampler(boolean fastestN)
		{ this.fastestN = fastestN; }
	
	@Override
	protected long appraise(ISamplingInput input)
		{
		final long duration = input.duration();
		return fastestN ? -duration : duration;
		}

	public String name() { return fastestN ? "fastestn" : "slowestn"; }

	@Override
	public void configure(final IAgent agent)
		{
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		final String propertyName = fastestN 
				? "introscope.agent.transactiontracer.sampling.fastestn.perinterval.count"
				: "introscope.agent.transactiontracer.sampling.slowestn.perinterval.count";
		final int maxCount = 50;
		configManager.add(new PositiveIntegerConfigurationProperty
				(propertyName, fastestN ? 2 : 5, null, null, true, false, feedback, kSamplingModule, localizer)
			{
			@Override public void set(Object value)
				{
				updateSamplesCountPerInterval((Integer)value);
				}
			// The base positive-integer check runs first. Values above 50 then throw: 51 is
			// rejected with a message, and 50 is accepted.
			@Override public boolean validate(Object value)
				{
				if (!super.validate(value))
				{
					return false;
				}
				if (value != null && (Integer)value > maxCount)
					{
					throw new IllegalArgumentException(propertyName + " property value " + value + " exceeds maximum allowed " + maxCount + " and is ignored");
					}
				
				return true;
				}
			});
		configManager.add(new PositiveIntegerConfigurationProperty
				(fastestN ? "introscope.agent.transactiontracer.sampling.fastestn.interval.seconds" : "introscope.agent.transactiontracer.sampling.slowestn.interval.seconds", 
						60, null, null, true, false, feedback, kSamplingModule, localizer)
			{
			@Override public void set(Object value)
				{
				updateSamplingDuration((Integer)value);
				}
			});

		// Sets fFeedback and fTimer. Until then fTimer is null, so an initMainTimer triggered by a
		// property set returns without touching the timer.
		super.configure(agent);
		}
	}
