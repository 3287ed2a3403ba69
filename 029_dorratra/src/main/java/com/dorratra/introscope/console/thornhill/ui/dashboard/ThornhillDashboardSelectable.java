/*
 * Wraps a dashboard as a bundled-construct selectable and adds one extra property key, under which
 * the wrapped dashboard itself is returned; all other keys go to the base class.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;

public class ThornhillDashboardSelectable extends ThornhillBundledConstructSelectable {

	/**
	 * Lookup key for the dashboard itself, answered by getProperty and hasProperty.
	 */
	public static final String kDashboardPropertyKey = "DashboardProperty";
	
	public ThornhillDashboardSelectable(ThornhillDashboard thornhillDashboard, IGenericServices genericServices, Component parentComponent, ABundledConstructManagerUserInterface bundledConstructUI) {
		super(thornhillDashboard,
			  genericServices,
			  parentComponent,
			  bundledConstructUI);
	}
	
	/**
	 * For the dashboard key this returns the user object passed to the base constructor. Any other
	 * key, including null, falls through to the superclass.
	 */
	public Object getProperty(String propertyKey) {
		if(kDashboardPropertyKey.equals(propertyKey)) {
			return getUserObject();
		} else {
			return super.getProperty(propertyKey);
		}
	}
	
	public boolean hasProperty(String propertyKey) {
		if(kDashboardPropertyKey.equals(propertyKey)) {
			return true;
		} else {
			return super.hasProperty(propertyKey);
		}
	}
	
}
