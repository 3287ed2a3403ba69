package com.dorratra.introscope.agent.extension;

import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Decides how the agent finds the extensions in its extension folder.
 */
public interface IExtensionLocatorPolicy
{
	/**
	 * @param extensionDirectory the folder of the extensions
	 * @return the locator of the extensions in that folder
	 */
	public IExtensionLocator createExtensionLocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ExtendedFile extensionDirectory);
}
