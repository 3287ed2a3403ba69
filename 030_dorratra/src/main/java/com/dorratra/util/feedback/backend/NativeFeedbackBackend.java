/*
 * Static shortcut to the registry's current backend; its throwing private constructor prevents
 * instances.
 */
package com.dorratra.util.feedback.backend;

public final class NativeFeedbackBackend
{
	private NativeFeedbackBackend()
	{
		throw new UnsupportedOperationException();
	}
	
	public static IFeedbackBackend getNativeFeedbackBackend()
	{
		return NativeFeedbackBackendRegistry.getInstance().getNativeFeedbackBackend();
	}
}
