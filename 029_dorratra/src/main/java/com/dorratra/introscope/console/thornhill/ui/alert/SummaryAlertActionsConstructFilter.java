/*
 * Decides which constructs may be offered as alert actions for a summary alert. A construct passes
 * only if the inherited SimpleConstructFilter check passes, its type is the alert-action type, and
 * its descriptor's action key is not "SNMP Alert Action".
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;

/**
 * this is to list valid constructs for Summary Alert 
 */
 
public class SummaryAlertActionsConstructFilter extends SimpleConstructFilter
{
	
	/**
	 * Compared by exact, case-sensitive string equality against the descriptor's action key.
	 */
	public static final String kAlertActionKey = "SNMP Alert Action";
	
	public SummaryAlertActionsConstructFilter(AThornhillBundledConstruct targetConstruct)
	{
		super(targetConstruct);
	}
	
	
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
	{
		// The inherited check runs first, and a failure there rejects the construct before any
		// type test.
		if (!super.IConstructFilter_isValidConstruct(targetGizmo))
			return false;
		
		// Checking the type here ensures the cast to ThornhillAlertAction below only runs for
		// alert actions.
		if (!targetGizmo.getType().equals(AlertActionItemType.kAlertActionItemType))
			return false;
			
		ThornhillAlertAction action = (ThornhillAlertAction)targetGizmo;
		AAlertActionDescriptor desc = action.getESEDescriptor();
		// Alert actions with this key are excluded; all other keys are accepted.
		if (desc.getActionKey().equals(kAlertActionKey))
			return false;
		
		return true;
		
		
	}
	
}
