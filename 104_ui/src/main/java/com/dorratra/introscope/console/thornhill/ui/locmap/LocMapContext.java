/*
 * Names which kind of location-map item the content panel looks up.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

public enum LocMapContext {
	AGENT, FRONTEND, CALLED_BACKEND, HOST
}
