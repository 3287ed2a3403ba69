package com.dorratra.introscope.agent.trace;

/**
 * A name formatter whose result depends only on the traced method and a sample of the traced
 * object, so a tracer factory can format its name once and keep the result.
 */
public interface ICachedNameFormatter extends INameFormatter
{
	public String ICachedNameFormatter_format(String name, ProbeIdentification probeIdentification, Object sampleTracedObject);
}
