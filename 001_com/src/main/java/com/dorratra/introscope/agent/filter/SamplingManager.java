/*
 * Merges several samplers into one decision on whether to trace a transaction. configure()
 * registers the manager for configuration changes and configures each sampler. onChange and
 * updateMasterEnabled keep a bitmask of active disable reasons, then switch each sampler on or off
 * by name from a comma-separated set property. shouldSample() asks every sampler, drops NO
 * answers, and returns the one remaining result, or a consolidator that merges the later answers
 * of several results into one callback.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class
SamplingManager implements IConfigurationListener
{
	public enum
	DisableReason
	{
		Configuration(1L), //disabled by configuration
		TraceSession(2) //disabled by a recording session
		
		;
		
		/**
		 * Each reason has its own bit, so several reasons can be active at once.
		 */
		final long bitMask;
		
		DisableReason(long bitMask)
		{
			this.bitMask = bitMask;
		}
	}
	
	private final IAgent fAgent;
	private final ISampler[] fSamplers;
	/**
	 * OR of the bit masks of the active disable reasons; 0 means sampling is on. Example:
	 * configuration off (1) plus a trace session (2) gives 3; turning configuration back on clears
	 * bit 1 and leaves 2, so sampling stays off.
	 */
	private long fDisabled = 0L;
	private final IModuleFeedbackChannel fFeedback;
	
	SamplingManager(IAgent agent)
	{
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fSamplers = new ISampler[]
				{
						new FirstNPerIntervalSampler()
						, new RandomSampler()
						, new FastestNSlowestNStatisticalSampler(true)
						, new FastestNSlowestNStatisticalSampler(false)
				};
	}
	
	public synchronized void 
	configure()
	{
		// The listener is registered before the samplers are configured.
		fAgent.addConfigurationListener(this);
		for(ISampler sampler: fSamplers)
		{
			if(fFeedback.isTraceEnabled(ISampler.kSamplingModule))
			{
				fFeedback.trace(ISampler.kSamplingModule, "Will configure " + sampler.getClass().getSimpleName());
			}
			sampler.configure(fAgent);
		}
	}
	
	public void
	onChange(IndexedProperties newProps) //NONNULL
	{
		// The master flag is applied first; if it flips state, updateMasterEnabled already
		// reapplies the set. The next line applies it again so that a changed set takes effect
		// even when the master state did not change.
		updateMasterEnabled(DisableReason.Configuration, newProps.getBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true), newProps);
		updateEnabled(newProps);
	}
	
	private void
	updateEnabled(IndexedProperties newProps) //NONNULL
	{
		updateEnabled(newProps.getProperty("introscope.agent.transactiontracer.sampling.enabled.set", null));
	}
	
	private synchronized void
	updateEnabled(String enabledSetString /* NULLABLE */)
	{
		// While any disable reason is active, every sampler is turned off whatever the set says.
		if(fDisabled!=0L)
		{
			for(ISampler sampler: fSamplers)
			{
				sampler.enable(false);
			}
			return;
		}
		Set<String> enabledSet;
		if(enabledSetString==null)
		{
			// With no property, the default set is used; copying it lets the loop remove names
			// without changing the shared default.
			enabledSet = new HashSet<String>(KIntroscopeConfigConstants.kDefaultSamplingEnabledSet);
		}
		else
		{
			enabledSet = new HashSet<String>(StringUtils.parseAndTrimListToSet(enabledSetString, ","));
		}
		Set<String> shouldBeEnabled = new HashSet<String>();
		Set<String> shouldBeDisabled = new HashSet<String>();
		for(ISampler sampler: fSamplers)
		{
			String samplerName = sampler.name();
			boolean enableThisSampler = enabledSet.contains(samplerName);
			if(enableThisSampler)
			{
				shouldBeEnabled.add(samplerName);
			}
			else
			{
				shouldBeDisabled.add(samplerName);
			}
			sampler.enable(enableThisSampler);
			// Removing each recognised name leaves only unknown names for the warning below. For
			// example, one valid sampler name plus "x" leaves {x}.
			enabledSet.remove(samplerName);
		}
		if(shouldBeEnabled.isEmpty())
		{
			fFeedback.info(ISampler.kSamplingModule, "All sampling strategies are disabled");
		}
		else
		{
			String message = "Sampling strategies " + shouldBeEnabled + " are enabled";
			if(shouldBeDisabled.isEmpty())
			{
				message += ".";
			}
			else
			{
				message += ", " + shouldBeDisabled + " are disabled.";
			}
			fFeedback.info(ISampler.kSamplingModule, message);
		}
		if(!enabledSet.isEmpty())
		{
			fFeedback.warn(ISampler.kSamplingModule, "Unrecognized sampling strategies: " + enabledSet);
		}
	}
	
	public final void
	updateMasterEnabled(DisableReason reason, boolean enableSampling)
	{
		updateMasterEnabled(reason, enableSampling, null);
	}
	
	private final synchronized void
	updateMasterEnabled(DisableReason reason, boolean enableSampling, IndexedProperties newProps /* NULLABLE */)
	{
		boolean wasEnabled = fDisabled==0L;
		if(enableSampling)
		{
			fDisabled = fDisabled & ~reason.bitMask; //&~: removing what's on the right from what's on the left
		}
		else
		{
			fDisabled = fDisabled | reason.bitMask;
		}
		boolean nowEnabled = fDisabled==0L;
		// Samplers are only touched when the overall state flips. Example: fDisabled is 2 and
		// configuration is then disabled, giving 3; sampling was off and stays off, so the method
		// returns here.
		if(wasEnabled==nowEnabled)
		{
			return;
		}
		fFeedback.info(ISampler.kSamplingModule, "Will " + ( nowEnabled ? "enable" : "disable") + " sampling session");
		// The public overload passes null, so the agent's current properties are read.
		updateEnabled(newProps==null ? fAgent.IAgent_getIndexedProperties() : newProps);
	}
	
	public ISamplingResult 
	shouldSample()
	{
		if(fDisabled!=0L) return SamplingResult.NO;
		List<ISamplingResult> accepted = new ArrayList<ISamplingResult>(fSamplers.length);
		ISamplingResult.Answer defineteYes = null;
		
		for(ISampler sampler: fSamplers)
		{
			ISamplingResult r = sampler.shouldSample();
			if(r!=null)
			{
				ISamplingResult.Answer answer = r.shouldStartSampling();
				// NO results are skipped. For YES, the first YES is kept and the case falls
				// through, so the result is still added. MAYBE and any other choice are added as
				// well.
				switch(answer.choice)
				{
				case NO:
					continue;
				case YES:
					if(defineteYes==null)
					{
						defineteYes = answer;
					}
				default: //fall through
					accepted.add(r);
				}
			}
		}
		switch(accepted.size())
		{
		case 0: return SamplingResult.NO;
		// A single accepted result is returned unwrapped, so its own answer and callbacks apply
		// directly.
		case 1: return accepted.get(0); 
		default:
			if(defineteYes!=null) //a sampler said "YES" definitely :).
			{
				// The consolidated answer is the first YES in sampler order.
				return new SamplingResultYesConsolidator(accepted, defineteYes);
			}
			return new SamplingResultMaybeConsolidator(accepted);
		}
	}
	
	/**
	 * Starts as MAYBE. Its accumulator passes on at most one MAYBE and the first YES, and reports
	 * NO only once every accepted result has said NO.
	 */
	static final class
	SamplingResultMaybeConsolidator extends SamplingResult
	{
		/* package */ final List<ISamplingResult> accepted;
		
		private 
		SamplingResultMaybeConsolidator(List<ISamplingResult> accepted)
		{
			super(new Answer(Choice.MAYBE, null));
			this.accepted = accepted;
		}

		@Override
		protected void 
		determineSamplingInternal(ISamplingInput input, Callback callback)
		{
			Callback accumulator = new Callback()
			{
				private boolean yesReturned = false;
				private boolean maybeReturned = false;
				// With three accepted results, only the third NO reaches the callback.
				private int noCountdown = accepted.size();
				
				@Override
				public synchronized void 
				onSamplingDetermined(Answer answer)
				{
					if(yesReturned)
					{
						//return silently: we already said YES, nothing else matters any more.
						return;
					}
					switch(answer.choice)
					{
					case NO: 
						if(--noCountdown==0)
						{
							callback.onSamplingDetermined(answer); //NO: every one said NO.
						}
						break;
					case YES: 
						yesReturned = true;
						callback.onSamplingDetermined(answer); //YES... -ish: someone said YES.
						break;
					case MAYBE:
						if(!maybeReturned)
						{
							maybeReturned = true;
							callback.onSamplingDetermined(answer); //MAYBE: this can never be invoked more than once!
						}
						break;
					default:
						break;
					}
				}
			};
			for(ISamplingResult r: accepted)
			{
				r.determineSampling(input, accumulator);
			}
		}
	}

	/**
	 * Answers YES up front, but still drives every accepted result so that their own
	 * determinations run.
	 */
	private static final class
	SamplingResultYesConsolidator extends SamplingResult
	{
		private final List<ISamplingResult> accepted;

		private 
		SamplingResultYesConsolidator(List<ISamplingResult> accepted /* NONEMPTY */, Answer yesAnswer /* NON NULL */)
		{
			super(yesAnswer);
			this.accepted = accepted;
		}
		
		@Override
		protected void 
		determineSamplingInternal(ISamplingInput input, Callback callback)
		{
			for(ISamplingResult r: accepted)
			{
				r.determineSampling(input, Callback.NO_OP_CALLBACK); //let every accepted result complete, ignoring its answer
			}
			// The caller gets the stored YES only after every accepted result has been started,
			// whatever those results report.
			callback.onSamplingDetermined(answer);
		}
	}
}
