package com.dorratra.util.finder;

import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;

/**
 * Base of the finders that look for a file at places they work out: the first existing file
 * found is the resource.
 */
public abstract class AFileResourceFinder implements IResourceFinder
{
	private final String fGenericNameKey;

	/**
	 * @param genericNameKey the message key of the resource's name (such as "the agent profile")
	 */
	protected AFileResourceFinder(String genericNameKey)
	{
		fGenericNameKey = genericNameKey;
	}

	/**
	 * @return the files to try, in order (none where the place can't be worked out)
	 */
	protected abstract File[] getCandidateFiles(IResourceFinderFeedback feedback);

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		File[] candidates = getCandidateFiles(feedback);
		for (int i = 0; i < candidates.length; i++)
		{
			File file = candidates[i].getAbsoluteFile();
			status(feedback, "Resource_Finder_Looking_Message", file.getPath());
			if (file.isFile())
			{
				if (feedback != null)
				{
					feedback.IResourceFinderFeedback_feedbackSuccess(
						message(feedback, "Resource_Finder_Found_Message", file.getPath()));
				}
				return new FileBasedResource(file.getPath());
			}
			if (feedback != null)
			{
				feedback.IResourceFinderFeedback_feedbackFailure(
					message(feedback, "Resource_Finder_Not_Found_Message", file.getPath()));
			}
		}
		return null;
	}

	/**
	 * Tells the feedback where the finder looks.
	 */
	protected final void status(IResourceFinderFeedback feedback, String messageKey, String where)
	{
		if (feedback != null)
		{
			feedback.IResourceFinderFeedback_feedbackStatus(message(feedback, messageKey, where));
		}
	}

	/**
	 * @return the message of the key, with the resource's name as {0} and the place as {1}
	 */
	protected final String message(IResourceFinderFeedback feedback, String messageKey, String where)
	{
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		String name = localizer.IStringLocalizer_getLocalizedString(fGenericNameKey);
		return localizer.IStringLocalizer_getFormattedLocalizedString(messageKey, name, where);
	}
}
