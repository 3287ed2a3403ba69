/*
 * Exposes a summary alert's details to a console tree selection. It answers two extra names, the
 * alerts the summary includes and the alert actions it refers to, and passes every other name to
 * the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;

public class ThornhillSummaryAlertSelectable extends ThornhillBundledConstructSelectable {
	private final ThornhillAlert fThornhillAlert;

	public static final String kAlertsPropertyKey = "AlertsProperty";
	public ThornhillSummaryAlertSelectable(ThornhillAlert thornhillAlert, IGenericServices services, Component treeComponent, ABundledConstructManagerUserInterface managerUI) {
		super(thornhillAlert, services, treeComponent, managerUI);
		fThornhillAlert = thornhillAlert;
	}

	@Override
	public Object getProperty(String propertyName) {
		if (kAlertsPropertyKey.equals(propertyName)) {
			// The cast assumes the alert's current descriptor is a summary descriptor; any other
			// type throws ClassCastException here.
			return ((ESESummaryAlertDescriptor) fThornhillAlert.getCurrentESEAlertDescriptor()).getIncludedAlerts();
		} else if ("ReferencedThornhillItemsProperty".equals(propertyName)) {
			// Reuses the simple-alert helper, so an action named at both caution and danger level
			// is returned once.
			return ThornhillAlertSelectable.getReferencedAlertActions(fThornhillAlert.getOwningAlertManager().getConsole().getAllManagersHandle().getAlertActionManager(), fThornhillAlert.getCurrentESEAlertDescriptor());
		} else {
			return super.getProperty(propertyName);
		}
	}


	@Override
	public boolean hasProperty(String propertyName) {
		// Must list the same extra names that getProperty handles, or callers checking hasProperty
		// first will never ask for them.
		return kAlertsPropertyKey.equals(propertyName)
				|| "ReferencedThornhillItemsProperty".equals(propertyName)
				|| super.hasProperty(propertyName);
	}
}
