package com.dorratra.introscope.console.thornhill.ui.favorites;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;

import java.util.Locale;

/**
 * Static helpers that resolve a DashboardNameTriplet to a dashboard through the dashboard manager.
 */
public class FavoritesUtils {

	/**
	 * Check that the dashboard pointed to by the triplet really exists.
	 * @param thornhillUI The main UI for thornhill
	 * @param triplet The pointer to the dashboard, using the computer default Locale to look up dashboards. 
	 * @return true if the dashboard was found
	 */
	static public boolean isDashboardValid(ThornhillUserInterface thornhillUI, DashboardNameTriplet triplet) {
		// get using the locale to try for a localized name
		if (lookupDashboardFromTriplet(thornhillUI, triplet, Locale.getDefault()) != null) return true;
		else return false;
	}

	/**
	 * Uses the JVM's default locale when matching the dashboard name.
	 */
	static public ThornhillDashboard lookupDashboardFromTriplet(ThornhillUserInterface thornhillUI, DashboardNameTriplet triplet) {
		// get using the locale to try for a localized name
		return lookupDashboardFromTriplet(thornhillUI, triplet, Locale.getDefault());
	}

	/**
	 * Return the dashboard that matches the triplet or null
	 * @param thornhillUI The main UI for thornhill
	 * @param triplet
	 * @param locale tries for localized name
	 * @return the dashboard, or null if it was not found
	 */
	static public ThornhillDashboard lookupDashboardFromTriplet(ThornhillUserInterface thornhillUI, DashboardNameTriplet triplet, Locale locale) {
		ThornhillDashboard target;
		// A missing dashboard is turned into null, so callers test for null instead of catching.
		// Any other exception propagates, and a null triplet fails here.
		try {
			// get using the locale to try for a localized name
			target = thornhillUI.getDashboardUI().getDashboardManager().getDashboardByNameModuleAndDomain(
					triplet.getDashboardName(), triplet.getModuleName(), triplet.getDomainName(), locale);
		} catch (ConstructNotFoundException e) {
			// object has disappeared
			target = null;
		}
		return target;
	}

}
