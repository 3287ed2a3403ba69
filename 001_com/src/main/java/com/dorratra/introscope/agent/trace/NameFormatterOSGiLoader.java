package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;

/**
 * Finds name formatter classes through an OSGi extension point instead of the agent plugin type.
 */
final class NameFormatterOSGiLoader extends OSGiClassExtensionLoader {

	private static final String kNameFormatterPluginType = "com.dorratra.introscope.agent.nameformatter";
	private static final Class[] kNameFormatterConstructorParameterTypes = { IAgent.class };

	public NameFormatterOSGiLoader(IAgent agent) throws ClassNotFoundException {
		super(agent, INameFormatter.class, kNameFormatterConstructorParameterTypes);
	}

	/**
	 * Pass the agent into the constructor when creating the class dynamically.
	 *
	 * @param agent The agent that the loader uses to report alerts.
	 * @return The array of constructor parameters.
	 */
	protected Object[] getConstructorParameters(IAgent agent) {
		// The arguments must match kNameFormatterConstructorParameterTypes: a single IAgent.
		return new Object[] {agent};
	}

	protected String getExtensionPointName() {
		return kNameFormatterPluginType;
	}

}
