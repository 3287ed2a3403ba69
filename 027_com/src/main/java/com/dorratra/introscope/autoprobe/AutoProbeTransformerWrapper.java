package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;

/**
 * This class is a wrapper, including an entry point for Dynamic Transformation, for Frontend AutoProbe Transformer Usage.
 */
public class AutoProbeTransformerWrapper implements IOSGiAgentPlugin{
	/**
	 * Creation of an AutoProbeTransformer object
	 * @param agent IAgent object The agent service which is set as default AutoProbe  transformation service.
	 * @return IOSGiPlugin object an NEW created autoprobe object.
	 */
	public IOSGiPlugin getInstance(IAgent agent) throws Throwable {
		// Each call builds a new transformer for the given agent; no instance is cached.
		return new AutoProbeTransformer(agent);
	}

	public String getName() {
		return "Autoprobe Transformer Wrapper";
	}
}
