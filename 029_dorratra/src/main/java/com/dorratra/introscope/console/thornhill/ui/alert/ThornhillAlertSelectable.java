/*
 * Exposes an alert's details to a selection in the console tree and decides whether commands are
 * enabled for it. getProperty answers two extra property names, the tracked metric grouping and
 * the alert actions the alert refers to, and passes every other name to the superclass;
 * hasProperty reports the same two names. The static helper that gathers the referenced actions is
 * shared with the summary-alert selectable. isActionEnabled turns commands off for simple alerts
 * that are resource alerts, but only while resource alerts are enabled on the server.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.appmap.common.AppMapAlertUtil;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

public class ThornhillAlertSelectable extends ThornhillBundledConstructSelectable {
	private final ThornhillAlert fThornhillAlert;

	public ThornhillAlertSelectable(ThornhillAlert thornhillAlert, IGenericServices services, Component treeComponent, ABundledConstructManagerUserInterface managerUI) {
		super(thornhillAlert, services, treeComponent, managerUI);
		fThornhillAlert = thornhillAlert;
	}

	@Override
	public Object getProperty(String propertyName) {
		if ("MetricGroupingProperty".equals(propertyName)) {
			try {
				return fThornhillAlert.getTrackedThornhillMetricGrouping();
			} catch (ConstructNotFoundException e) {
				// A missing grouping is logged only at verbose level, and control then falls
				// through to the superclass lookup below.
				getManagerUI().getModuleFeedback().verbose(e);
			}
		} else if ("ReferencedThornhillItemsProperty".equals(propertyName)) {
			return getReferencedAlertActions(fThornhillAlert.getOwningAlertManager().getConsole().getAllManagersHandle().getAlertActionManager(), 
				fThornhillAlert.getCurrentESEAlertDescriptor());
		}
		return super.getProperty(propertyName);
	}

	/**
	 * Looks up every caution action ID and then every danger action ID and puts the results in a
	 * set, so an action listed under both levels appears once: caution {A, B} and danger {B, C}
	 * give three items. The array order follows the HashSet, not the descriptor.
	 */
	static IThornhillItem[] getReferencedAlertActions(AlertActionManager alertActionManager, AESEAlertDescriptor alertDescriptor) {
			Set alertAction = new HashSet();
			ESEAlertActionID[] cautionAlertActions = alertDescriptor.getCautionAlertActions();
			for (int i = 0; i < cautionAlertActions.length; i++) {
				alertAction.add(alertActionManager.lookupThornhillGizmo(cautionAlertActions[i]));
			}
			ESEAlertActionID[] dangerAlertActions = alertDescriptor.getDangerAlertActions();
			for (int i = 0; i < dangerAlertActions.length; i++) {
				alertAction.add(alertActionManager.lookupThornhillGizmo(dangerAlertActions[i]));
			}
			return (IThornhillItem[]) alertAction.toArray(new IThornhillItem[0]);
	}



	@Override
	public boolean hasProperty(String propertyName) {
		return "MetricGroupingProperty".equals(propertyName)
				|| "ReferencedThornhillItemsProperty".equals(propertyName)
				|| super.hasProperty(propertyName);
	}
	@Override
	public boolean isActionEnabled(String commandName) {
		
	    // The command name is not used, so every command gets the same answer for a given alert.
	    AThornhillBundledConstruct alertConstruct = getThornhillBundledConstruct();
	    IDescriptor desc = alertConstruct.getESEDescriptor();        
	    if (desc instanceof ESESimpleAlertDescriptor) {
	        ESESimpleAlertDescriptor alertDesc = (ESESimpleAlertDescriptor) desc;
		    // True is passed as the default, so resource-alert filtering applies unless the server
		    // property turns it off.
		    boolean isResourceAlertsEnabled = getAllManagersHandle().getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.resourcealerts.enabled", true);
		    if (isResourceAlertsEnabled) {
		    	try {
			        String moduleName = alertConstruct.getThornhillBundle().getName();
			        boolean isResource = AppMapAlertUtil.isResourceAlert(alertDesc.getName(), moduleName);
		      	    // Resource alerts return false, which disables the command.
		      	    return !isResource;
		    	} catch (ConstructNotFoundException e) {
		    	    // If the owning bundle cannot be found, the alert is not treated as a resource
		    	    // alert.
		    	    return true;		    		
		    	}
		    }
	    }
	    
	    // Non-simple descriptors, and all alerts while resource alerts are off, keep commands
	    // enabled.
	    return true;	    
	}
}
