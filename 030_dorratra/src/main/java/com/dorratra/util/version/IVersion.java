package com.dorratra.util.version;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The {@link IVersion} interface declares a class is a version object.
 */
public interface IVersion {
	/**
	 * Returns the build number string.
	 * 
	 * @return The build number string.
	 */
	public String IVersion_getBuildNumberString();
	
	/**
	 * Returns the build name string.
	 * 
	 * @return The build name string.
	 */
	public String IVersion_getBuildNameString();
	
	/**
	 * Returns the release string.
	 * 
	 * @return The release string.
	 */
	public String IVersion_getReleaseString();
	
	/**
	 * Outputs the build release and number based on the passed-in {@link IStringLocalizer}.
	 * 
	 * @return The formatted release and build string.
	 */
	public String IVersion_getReleaseAndBuildString(IStringLocalizer sLocalizer);

	/**
	 * Outputs the build name and number based on the passed-in {@link IStringLocalizer}.
	 * 
	 * @return The formatted name and build string.
	 */
	public String IVersion_getNameAndBuildString(final IStringLocalizer sLocalizer);

	
	/**
	 * Writes the version information to the passed-in {@link IModuleFeedbackChannel}
	 * 
	 * @param sLocalizer A {@link IStringLocalizer}.
	 * @param msgChannel A {@link IModuleFeedbackChannel}.
	 * @param sProductName The product name.
	 */
	public void IVersion_writeProductVersionBanner(IStringLocalizer sLocalizer, IModuleFeedbackChannel msgChannel, String sProductName);
}
