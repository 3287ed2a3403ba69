package com.dorratra.introscope.agent.trace;

/**
 * The tracer encoding that the bytecode compiler gives a traced method: the comma separated
 * tracer names and parameters that the TracerAdministrator turns into tracer factories.
 */
public final class TracerEncoding
{
	private final String fEncoding;
	private final boolean fParameterized;

	public TracerEncoding(String encoding)
	{
		this(encoding, false);
	}

	/**
	 * @param encoding the tracer encoding.
	 * @param parameterized true when the tracers are handed all the method's parameters.
	 */
	public TracerEncoding(String encoding, boolean parameterized)
	{
		fEncoding = encoding;
		fParameterized = parameterized;
	}

	public String getEncoding()
	{
		return fEncoding;
	}

	public boolean isParameterized()
	{
		return fParameterized;
	}

	public String toString()
	{
		return fEncoding;
	}
}
