package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 * The <code>BasicDirectiveLoaderVersionPrinter</code> class is a basic
 * version number printer for the basic loader.
 */
public class BasicDirectiveLoaderVersionPrinter extends AIntroscopeVersionPrinter
{
	/**
	 * Creates a new BasicDirectiveLoaderVersionPrinter object.
	 */
	public BasicDirectiveLoaderVersionPrinter()
	{
		// The strings bundle is resolved through this class's own loader, and the two keys select
		// the extension's full and short names.
		super(new String[]
		{
			"com.dorratra.introscope.autoprobe.loading.properties.DirectiveLoadingStrings",
		},
					BasicDirectiveLoaderVersionPrinter.class.getClassLoader(),
					"Basic_Loader_Extension_Name",
					"Basic_Loader_Extension_Short_Name");

	}
	
	/**
	 * Prints the version banner.
	 *
	 * @param args	the command line arguments (unused).
	 */
	public static void main(String[] args)
	{
		// Command line arguments are ignored.
		BasicDirectiveLoaderVersionPrinter instance = new BasicDirectiveLoaderVersionPrinter();

		instance.printBanner();
	}
}
