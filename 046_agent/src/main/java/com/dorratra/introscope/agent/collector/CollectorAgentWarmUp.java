package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * 
 *         Allow the WarmUp of CollectorAgent
 */
public class CollectorAgentWarmUp {

	private static final Module AGENT_WARM_UP = new Module("CollectorAgentWarmUp");

	private static final CollectorAgentWarmUp INSTANCE = new CollectorAgentWarmUp();

	public static CollectorAgentWarmUp getInstance() {
		return INSTANCE;
	}

	private long waitTime = -1;

	/**
	 * In some cases the agent name remains uninitialized for a bit longer and thus leading to UnknownAgent getting used for
	 * naming. This agent warm up will cater to ensure that agent is initialized before connections start to come in.
	 * 
	 * @param fAgent
	 */
	public void agentWarmUp(final IAgent fAgent) {

		initWaitTime(fAgent);

		IModuleFeedbackChannel moduleFeedback = fAgent.IAgent_getModuleFeedback();

		String agentName = null;
		int retryCount = 0;
		boolean isAgentNameEmpty;
		// The name is checked up to seven times, with a sleep after every failed check including
		// the last. With the default 2 second setting this blocks for up to 14 seconds. Both null
		// and "UnknownAgent" count as not yet named.
		do {
			retryCount++;
			agentName = fAgent.IAgent_getName();
			isAgentNameEmpty = agentName == null || "UnknownAgent".equals(agentName);
			if (isAgentNameEmpty) {
				if (moduleFeedback.isDebugEnabled(AGENT_WARM_UP)) {
					moduleFeedback.debug(AGENT_WARM_UP, "Agent Name is not initialized yet in retry count [" + retryCount + "].");
				}
				sleep(moduleFeedback);
			} else {
				moduleFeedback.info(AGENT_WARM_UP, "Agent Name is initialized with [" + agentName + "] in retry count [" + retryCount
						+ "].");
			}
			isAgentNameEmpty = agentName == null || "UnknownAgent".equals(agentName);
		} while (retryCount <= 0x6 && isAgentNameEmpty);

		if (isAgentNameEmpty
				&& moduleFeedback.isDebugEnabled(AGENT_WARM_UP)) {
			moduleFeedback.debug(AGENT_WARM_UP,
					"Agent Name is still not initialized. It can lead to UnknownAgent for probes connect via ARF/HTTP.");
		}

	}

	private void sleep(IModuleFeedbackChannel moduleFeedback) {
		/* Allow a wait time of 1 or configured wait time */
		try {
			// An interrupt ends only this one wait early; the retries continue.
			Thread.sleep(getWaitTime());
		} catch (InterruptedException ex) {
			// if there was error in sleep time - log it.
			if (moduleFeedback.isDebugEnabled(AGENT_WARM_UP)) {
				moduleFeedback.debug(AGENT_WARM_UP, "sleep interruption - " + ex.getMessage(), ex);
			}
		}

	}

	public static final String INTROSCOPE_REMOTEAGENT_WARMUP = "introscope.remoteagent.warmup";

	/**
	 * The 1 second value applies only before initWaitTime() has run.
	 */
	public long getWaitTime() {
		if (waitTime == -1) {
			return 0x3e8; /* 1 second if not configured */
		}
		return waitTime;
	}

	/**
	 * Runs once: the property is in seconds and is read on the first warm-up only, e.g. 3 gives
	 * 3000 ms.
	 */
	private void initWaitTime(IAgent fAgent) {
		if (waitTime != -1) {
			return;
		}

		/* Default is 2 seconds */
		int timeInSecs = fAgent.IAgent_getIndexedProperties().getIntProperty(INTROSCOPE_REMOTEAGENT_WARMUP, 2);
		waitTime = (timeInSecs) * 1000;
	}

}
