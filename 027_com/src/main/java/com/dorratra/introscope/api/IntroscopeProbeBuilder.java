/*
 * Command-line entry point that hands its arguments unchanged to ProbeBuilder.main.
 */
package com.dorratra.introscope.api;

import com.dorratra.introscope.probebuilder.ProbeBuilder;

public class IntroscopeProbeBuilder {
	public static void main(String args[]) {
		ProbeBuilder.main(args);
	}
}
