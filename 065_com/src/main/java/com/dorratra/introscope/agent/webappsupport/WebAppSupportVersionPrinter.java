/*
 * Command-line entry point that prints the WebAppSupport version banner; main ignores its
 * arguments. The private constructor passes the base class the release strings bundle name, this
 * class's loader, and the long and short name keys.
 */
package com.dorratra.introscope.agent.webappsupport;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class WebAppSupportVersionPrinter extends AIntroscopeVersionPrinter {
	public static void main(String[] unusedArgs) {
		WebAppSupportVersionPrinter printer = new WebAppSupportVersionPrinter();
		printer.printBanner();
	}
		
	private WebAppSupportVersionPrinter() {
		super(
			new String [] { 
					"com.dorratra.introscope.agent.webappsupport.properties.WebAppSupportReleaseStrings" /* shared resource bundle name */    //$NON-NLS-1$
			}, 
			WebAppSupportVersionPrinter.class.getClassLoader(), 
			"Introscope_WebAppSupport_Long_Name", "Introscope_WebAppSupport_Short_Name" //$NON-NLS-1$ //$NON-NLS-2$
		);
	}
}
