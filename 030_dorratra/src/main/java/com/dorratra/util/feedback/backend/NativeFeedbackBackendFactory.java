/*
 * Supplies the backend that the registry hands out as native.
 */
package com.dorratra.util.feedback.backend;

public interface NativeFeedbackBackendFactory {
	IFeedbackBackend getNativeFeedbackBackend();
}
