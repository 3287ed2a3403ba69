package com.dorratra.util.finder;

/**
 * Told by an {@link IIndexedPropertiesFinder} where it looks and what it finds.
 */
public interface IIndexedPropertiesFinderFeedback
{
	public void IIndexedPropertiesFinderFeedback_feedbackStatus(String message);

	public void IIndexedPropertiesFinderFeedback_feedbackFailure(String message);

	public void IIndexedPropertiesFinderFeedback_feedbackSuccess(String message);
}
