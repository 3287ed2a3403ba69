package com.dorratra.introscope.agent.trace;

/**
 * How a tracer factory guards against reentrant calls: kNone runs on every invocation, kInstance
 * only on the outermost invocation on the same object, kMethodName only on the outermost
 * invocation of the same method name. Only these three instances exist, so they compare by
 * identity.
 */
public final class ReentrancyLevel
{
	public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
	public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");
	public static final ReentrancyLevel kMethodName = new ReentrancyLevel("methodname");

	private final String fName;

	// Must be called from a static final initializer.
	private ReentrancyLevel(String name)
	{
		fName = name;
	}

	public String toString()
	{
		return fName;
	}
}
