/*
 * Holds shared location map constants: two metric path patterns and the map name read from the
 * message bundle, plus one fixed color.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;

import java.awt.Color;

public class KLocMapConstants {
	
	/**
	 * These strings are read from the bundle once, when the class is initialized, and then stay
	 * fixed for the life of the process.
	 */
	public static final String kFrontendMetricPathPattern = Messages.getString("KLocMapConstants.FrontendMetricPathPattern"); //$NON-NLS-1$
	public static final String kBackendMetricPathPattern = Messages.getString("KLocMapConstants.BackendMetricPathPattern"); //$NON-NLS-1$
	
	public static final String kLocationMapName = Messages.getString("KLocMapConstants.LocationMapName"); //$NON-NLS-1$
	
	public static final Color kPrimaryContextContentColor = new Color(0x1F497D);

}
