/*
 * Owns the four samplers, in a fixed order, and combines their answers for each transaction.
 * configure registers the manager as a configuration listener and configures every sampler. Each
 * configuration change recomputes a master switch and the named set of enabled samplers. The
 * master switch is a bitmask with one bit per DisableReason, and sampling runs only while the mask
 * is zero. shouldSample asks every sampler and drops null and NO results. It returns a single
 * remaining result directly, or wraps several in a consolidator that merges their answers.
 */
package com.dorratra.introscope.agent.filter.sampling;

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

@SuppressWarnings("boxing")
public final class SamplingManager implements IConfigurationListener {
	private final IAgent fAgent;
	private final ISampler[] fSamplers;

    public static enum DisableReason {
        /**
         * The two masks are distinct bits, so configuration and trace sessions can disable
         * sampling independently.
         */
        Configuration(0x01), TraceSession(0x02);

        final long bitMask;

        private DisableReason(long bitMask) {
            this.bitMask = bitMask;
        }
    }

    /**
     * Zero means no reason is active, so sampling is enabled.
     */
    private long fDisabled = 0;
    private final IModuleFeedbackChannel fFeedback;
	
	public SamplingManager(IAgent agent) {
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fSamplers = new ISampler[]{
				new FirstNPerIntervalSampler(),
				new RandomSampler(),
				new FastestNSlowestNStatisticalSampler(true),
				new FastestNSlowestNStatisticalSampler(false)
			};
	}
	
	public synchronized void configure() {
        fAgent.addConfigurationListener(this);
		for (ISampler sampler : fSamplers) {
			if (fFeedback.isTraceEnabled(ISampler.kSamplingModule)) {
				fFeedback.trace(ISampler.kSamplingModule, "Will configure " + sampler.getClass().getSimpleName());
			}
			sampler.configure(fAgent);
		}
	}

    @Override
    public void onChange(IndexedProperties newProps) {
        // When the master property is absent, the default is true, which clears the Configuration
        // bit.
        updateMasterEnabled(DisableReason.Configuration, newProps.getBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true), newProps);
        updateEnabled(newProps);
    }

    private void updateEnabled(IndexedProperties newProps) {
        updateEnabled(newProps.getProperty("introscope.agent.transactiontracer.sampling.enabled.set", null));
    }

	private Object fPreviousEnabledSet = new Object();  // never equal to any text, so the first update always reports the state

	/**
	 * Equality that tolerates null: two nulls are equal, and one null is never equal to a
	 * non-null.
	 */
	private static boolean equals(Object o1, Object o2) {
	    if (o1 == o2) {
	        return true;
	    }
	    if (o1 == null || o2 == null) {
	        return false;
	    }
	    return o1.equals(o2);
	}

	private synchronized void updateEnabled(String text) {
        // While any disable bit is set, every sampler is switched off. fPreviousEnabledSet is left
        // unchanged, so nothing is reported here.
        if (fDisabled != 0) {
            // sampling is disabled by configuration or by a trace session
            for (ISampler sampler : fSamplers) {
                sampler.enable(false);
            }
            return;
        }
        Set<String> set;
        if (text == null) {
            // The set is copied because names are removed from it further down.
            set = new HashSet<String>(KIntroscopeConfigConstants.kDefaultSamplingEnabledSet);
        } else {
            set = new HashSet<String>(StringUtils.parseAndTrimListToSet(text, ","));
        }
        Set<String> enabledSet = new HashSet<String>();
        Set<String> disabledSet = new HashSet<String>();
        for (ISampler sampler : fSamplers) {
            String name = sampler.name();
            boolean enabled = set.contains(name);
            if (enabled) {
                enabledSet.add(name);
            } else {
                disabledSet.add(name);
            }
            sampler.enable(enabled);
            // Removing each known name leaves only unrecognized entries. For example, the text
            // "random,foo" enables only the random sampler, disables the other three, and leaves
            // "foo" for the warning.
            set.remove(name);
        }
        // The summary and warning are logged only when the raw text differs from the text of the
        // last report.
        if (!equals(fPreviousEnabledSet, text)) {
            if (enabledSet.isEmpty()) {
                fFeedback.info(ISampler.kSamplingModule, "All sampling strategies are disabled");
            } else {
                String message = "Sampling strategies " + enabledSet + " are enabled";
                if (disabledSet.isEmpty()) {
                    message += ".";
                } else {
                    message += ", " + disabledSet + " are disabled.";
                }
                fFeedback.info(ISampler.kSamplingModule, message);
            }
            if (!set.isEmpty()) {
                fFeedback.warn(ISampler.kSamplingModule, "Unrecognized sampling strategies: " + set);
            }
        }
        fPreviousEnabledSet = text;
    }

    public final void updateMasterEnabled(DisableReason cause, boolean enabled) {
        updateMasterEnabled(cause, enabled, null);
    }

    /**
     * Only a change between zero and nonzero re-runs updateEnabled. For example, Configuration off
     * makes the mask 1, TraceSession off makes it 3 and nothing more is logged, and Configuration
     * back on makes it 2, so sampling stays disabled.
     */
    private final synchronized void updateMasterEnabled(DisableReason cause, boolean enabled, IndexedProperties newProps) {
        boolean wasEnabled = fDisabled == 0;
        if (enabled) {
            fDisabled &= ~cause.bitMask;
        } else {
            fDisabled |= cause.bitMask;
        }
        boolean nowEnabled = fDisabled == 0;
        if (wasEnabled == nowEnabled) {
            return;
        }
        fFeedback.info(ISampler.kSamplingModule, "Will " + (nowEnabled ? "enable" : "disable") + " sampling session");
        // Calls through the public overload pass null properties, so the agent's current
        // properties are read instead.
        updateEnabled(newProps == null ? fAgent.IAgent_getIndexedProperties() : newProps);
    }

	public ISamplingResult shouldSample() {
		if (fDisabled != 0) {
			return SamplingResult.NO;
		}

		List<ISamplingResult> accepted = new ArrayList<ISamplingResult>(fSamplers.length);
		// Holds the first YES in sampler order, and that answer becomes the consolidated YES.
		ISamplingResult.Answer defineteYes = null;
		
		for (ISampler sampler : fSamplers) {
			ISamplingResult r = sampler.shouldSample();
					
			if (r != null) {
				ISamplingResult.Answer answer = r.shouldStartSampling();
				switch (answer.choice) {
				case YES:
					if (defineteYes == null) {
						defineteYes = answer;
					}
					break;
				case NO:
					// NO results are skipped, since this continue acts on the for loop. YES and
					// every other choice fall through and are collected.
					continue;
				default:
					break;
				}
				accepted.add(r);
			}
		}
		
		// None left gives NO, exactly one is returned unwrapped, and two or more are consolidated,
		// as YES if any said YES and as MAYBE otherwise.
		switch (accepted.size()) {
		case 0:
			return SamplingResult.NO;
		case 1:
			return accepted.get(0);
		default:
			if (defineteYes != null) {
				return new SamplingResultYesConsolidator(accepted, defineteYes);
			}
			return new SamplingResultMaybeConsolidator(accepted);
		}
	}
	
	private static final class SamplingResultYesConsolidator extends SamplingResult {

		private final List<ISamplingResult> accepted;
		
		private SamplingResultYesConsolidator(List<ISamplingResult> accepted, Answer yesAnswer) {
			super(yesAnswer);
			this.accepted = accepted;
		}

		@Override
		protected void determineSamplingInternal(ISamplingInput input, Callback callback) {
			for (ISamplingResult r : accepted) {
				r.determineSampling(input, Callback.NO_OP_CALLBACK);
			}
			
			callback.onSamplingDetermined(answer);		
		}		
	}
	
	private static final class SamplingResultMaybeConsolidator extends SamplingResult {

		private final List<ISamplingResult> accepted;
		
		private SamplingResultMaybeConsolidator(List<ISamplingResult> accepted) {
			super(Answer.create(Choice.MAYBE, null));
			this.accepted = accepted;
		}

		/**
		 * Merges the callbacks of every collected result into the caller's callback. Once callback
		 * is null, every later answer is ignored.
		 */
		private static final class Accumulator implements Callback {
			private Callback callback;
			private boolean maybeReturned = false;
			private int noCountdown;

			Accumulator(List<ISamplingResult> accepted, Callback callback) {
				this.callback = callback;
				this.noCountdown = accepted.size();				
			}

			@Override
			public synchronized void onSamplingDetermined(Answer answer) {
				if (callback == null) {
					return;
				}
				
				// The first YES is passed on and ends the merge. Only the first MAYBE is passed
				// on. NO is passed on only after every result has said NO, for example when three
				// results give NO, NO, NO and the countdown goes 3, 2, 1, 0. A MAYBE followed by a
				// YES reaches the caller twice.
				switch (answer.choice) {
				case YES:
					callback.onSamplingDetermined(answer);
					callback = null;
					return;
				case MAYBE: 
					if (!maybeReturned) {
						maybeReturned = true;
						callback.onSamplingDetermined(answer);
					}
					return;
				case NO: 
					if (--noCountdown == 0) {
						callback.onSamplingDetermined(answer);
						callback = null;
					}
					return;
				}				
			}		
		}
		
		@Override
		protected void determineSamplingInternal(ISamplingInput input, Callback callback) {
			Callback accumulator = new Accumulator(accepted, callback);
			
			for (ISamplingResult r : accepted) {
				r.determineSampling(input, accumulator);
			}
		}		
	}
}
