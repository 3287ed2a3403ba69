/*
 * Abstract base for printing a product's version and legal banners. The constructor builds a
 * localizer from five fixed resource bundles plus any extras the subclass supplies. That localizer
 * then resolves the full and short product names and is passed to IntroscopeVersion and
 * BannerPrinter. printBanner prints the version banner first, then the legal banner. Because every
 * value is built in the constructor, the localizer has to exist before anything else is created.
 */
package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.PrintWriter;

public abstract class AIntroscopeVersionPrinter {
	private final String fLocalizedFullName;
	private final IVersion fVersion;
	private final BannerPrinter fBannerPrinter;
	
	protected AIntroscopeVersionPrinter(String[] extraResourceKeys, ClassLoader loader, String fullNameLocalizationKey, String shortNameLocalizationKey)
	{
		SystemOutFeedbackChannel feedback = createApplicationFeedback();

		IStringLocalizer localizer = createDefaultLocalizer(feedback, extraResourceKeys, loader);
		
		fLocalizedFullName = localizer.IStringLocalizer_getLocalizedString(fullNameLocalizationKey);		
		
		// The short localized name becomes the feedback channel's module name, replacing the
		// "Version Printer" name it was created with.
		feedback.setModuleName(localizer.IStringLocalizer_getLocalizedString(shortNameLocalizationKey));
		
		fVersion = new IntroscopeVersion(localizer);
		fBannerPrinter = new BannerPrinter(feedback, localizer);
	}
	/**
	 * Final, so subclasses cannot change the fixed order of version banner followed by legal
	 * banner.
	 */
	final public void printBanner()
	{
		fBannerPrinter.printVersionBanner(fVersion, fLocalizedFullName);
		fBannerPrinter.printLegaleseBanner();
	}
	private static SystemOutFeedbackChannel createApplicationFeedback()
	{
		new PrintWriter(System.out, true);
		new PrintWriter(System.err, true);

		return new SystemOutFeedbackChannel("Version Printer");
	}
	/**
	 * Caches the String class after the first lookup in createDefaultLocalizer, so later calls
	 * skip Class.forName.
	 */
	static Class stringClass;
	protected static IStringLocalizer createDefaultLocalizer( IModuleFeedbackChannel feedback, String[] extraResources, ClassLoader loader )
	{
		String[] resourceBundleNames =
		{
				"com.dorratra.properties.CoreCommonStrings",
				"com.dorratra.properties.CoreErrorMessages",
				"com.dorratra.introscope.properties.IntroscopeCommonStrings",
				"com.dorratra.introscope.properties.IntroscopeVersionStrings",
				"com.dorratra.introscope.properties.IntroscopeErrorMessages",
		};
		Class clazz = stringClass;
		if (clazz == null)
		{  
			try
			{
				clazz = Class.forName("java.lang.String");
			}
			catch (java.lang.ClassNotFoundException e)
			{ 
				// A missing String class is turned into NoClassDefFoundError, so callers never see
				// a checked exception.
				throw new java.lang.NoClassDefFoundError(e.getMessage()); 
			} 
			stringClass = clazz;
		}
		// The fixed bundle names come first and the caller's extras follow. The String class is
		// passed along with both arrays, and the result is cast to String[].
		String[] allResourceBundleNames = (String[]) ArrayUtilities.append(resourceBundleNames, extraResources, clazz); 
		return new MultipleResourceBundleStringLocalizer( feedback, loader, allResourceBundleNames );
	}
}
