package com.dorratra.introscope.agent.trace;

/**
 * Builds the probe information of a traced method the first time the ProbeLookup is asked for it.
 */
public interface IProbeInformationCreator
{
	public ProbeInformation IProbeInformationCreator_createProbeInformation(String className, String methodName, String signature, String invocantClassName, Object invocant, String blameEncoding);
}
