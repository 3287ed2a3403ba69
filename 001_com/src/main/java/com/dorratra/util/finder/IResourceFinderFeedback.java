package com.dorratra.util.finder;

import com.dorratra.util.text.IStringLocalizer;

/**
 * Told by an {@link IResourceFinder} where it looks and what it finds.
 */
public interface IResourceFinderFeedback
{
	/**
	 * @return the localizer of the finder's messages
	 */
	public IStringLocalizer IResourceFinderFeedback_getStringLocalizer();

	/**
	 * Where the finder looks.
	 */
	public void IResourceFinderFeedback_feedbackStatus(String message);

	/**
	 * A place where the resource is not.
	 */
	public void IResourceFinderFeedback_feedbackFailure(String message);

	/**
	 * The resource found.
	 */
	public void IResourceFinderFeedback_feedbackSuccess(String message);
}
