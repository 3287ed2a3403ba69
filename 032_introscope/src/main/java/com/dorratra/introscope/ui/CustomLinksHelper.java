package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.server.CustomLinks;

/**
 * Helper class for deciding which Custom Link should be shown in the app,
 * with a specified API.
 */
public class CustomLinksHelper
{
	/**
	 * Given a CustomLinks object, figures out which (if any) CustomLink should be shown in its place.
	 * All parts of this app that use Custom Links should talk to this method in order to determine
	 * what dashboard and web urls they want to show to the user.
	 * @param customLinks
	 * @return The Custom Link that should be shown to the user
	 */
	public static Object getDefaultCustomLinkObject(CustomLinks customLinks)
	{
		// An explicitly chosen default link always wins; customLinks must not be null.
		Object defaultLinkObject = customLinks.getDefaultLink();
		if (defaultLinkObject==null)  // no default link selected
		{
			int linkCount = customLinks.getDashboardLinks().length + customLinks.getWebURLLinks().length;
			// A link is picked automatically only when exactly one exists in total. With zero
			// links or two or more, null is returned.
			if (linkCount==1)  // Then there is a single Custom Link
			{
				// With a total of one, exactly one of the two arrays is non-empty, so index 0 is
				// always valid here.
				if (customLinks.getDashboardLinks().length>0)
					defaultLinkObject = customLinks.getDashboardLinks()[0];
				else
					defaultLinkObject = customLinks.getWebURLLinks()[0];
			}
		}
		return defaultLinkObject;
	}
}
