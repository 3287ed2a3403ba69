/*
 * Command-line entry point that prints the LeakHunter version banner, giving the base printer the
 * release-strings bundle name, this class's loader, and the long and short name keys.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class LeakHunterVersionPrinter extends AIntroscopeVersionPrinter {

	public static void main(String[] anArgs) {
		LeakHunterVersionPrinter leakhunter = new LeakHunterVersionPrinter();
		leakhunter.printBanner();
	}
	
	private LeakHunterVersionPrinter() {
		super(new String[] {
			"com.dorratra.introscope.agent.leakhunter.properties.LeakHunterReleaseStrings"
		}, com.dorratra.introscope.agent.leakhunter.LeakHunterVersionPrinter.class.getClassLoader(), "Introscope_LeakHunter_Long_Name", "Introscope_LeakHunter_Short_Name");		 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
