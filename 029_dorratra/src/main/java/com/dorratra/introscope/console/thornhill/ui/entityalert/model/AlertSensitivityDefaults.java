/*
 * Built-in sensitivity presets for each alert level, looked up from a level and preset, or matched
 * back from a level and sensitivity to a preset or CUSTOM.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import java.util.HashMap;
import java.util.Map;

public class AlertSensitivityDefaults
{
	public static final Map<String, AlertSensitivity> kDefaults = new HashMap<String, AlertSensitivity>();
	static
	{
		// Presets need LOW 4 of 4 samples, MEDIUM 2 of 2 and HIGH 1 of 1 for both levels; CUSTOM
		// has no entry.
		kDefaults.put(getKey(AlertLevelType.CAUTION, AlertSensitivityType.LOW), new AlertSensitivity(Integer.valueOf(4), Integer.valueOf(4)));
		kDefaults.put(getKey(AlertLevelType.CAUTION, AlertSensitivityType.MEDIUM), new AlertSensitivity(Integer.valueOf(2), Integer.valueOf(2)));
		kDefaults.put(getKey(AlertLevelType.CAUTION, AlertSensitivityType.HIGH), new AlertSensitivity(Integer.valueOf(1), Integer.valueOf(1)));
		kDefaults.put(getKey(AlertLevelType.DANGER, AlertSensitivityType.LOW), new AlertSensitivity(Integer.valueOf(4), Integer.valueOf(4)));
		kDefaults.put(getKey(AlertLevelType.DANGER, AlertSensitivityType.MEDIUM), new AlertSensitivity(Integer.valueOf(2), Integer.valueOf(2)));
		kDefaults.put(getKey(AlertLevelType.DANGER, AlertSensitivityType.HIGH), new AlertSensitivity(Integer.valueOf(1), Integer.valueOf(1)));
	}

	public static AlertSensitivity getSensitivity(AlertLevelType level, AlertSensitivityType type)
	{
		return kDefaults.get(getKey(level, type));
	}

	public static AlertSensitivityType getSensitivityType(AlertLevelType level, AlertSensitivity sensitivity)
	{
		// Checks LOW, MEDIUM, HIGH in order and returns the first equal preset; (2, 2) gives
		// MEDIUM, while (3, 5) or null gives CUSTOM.
		for ( AlertSensitivityType type : AlertSensitivityType.values() )
		{
			if ( type == AlertSensitivityType.CUSTOM )
			{
				continue;
			}

			if ( kDefaults.get(getKey(level,type)).equals(sensitivity) )
			{
				return type;
			}
		}
		return AlertSensitivityType.CUSTOM;
	}

	private static String getKey(AlertLevelType alertLevel, AlertSensitivityType alertSensitivity)
	{
		// The key joins the level's toString text, which is localized, with the preset name.
		return alertLevel + "_" + alertSensitivity.name();
	}
}
