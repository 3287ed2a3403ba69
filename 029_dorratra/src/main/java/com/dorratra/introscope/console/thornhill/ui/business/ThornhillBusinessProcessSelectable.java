/*
 * A selectable for a single business process. hasAction accepts three keys, but getAction builds
 * an action only for alert notifications, fetched from BusinessUserInterface. That action is
 * enabled only when an entity alert exists for the process's agent metric prefix. No properties
 * are exposed.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillBusinessProcessSelectable extends AThornhillItemSelectable {
	
	public static final String kCreateMetricGroupingFromBusinessActionKey = "CreateMetricGroupingFromBusinessAction";
	public static final String kCreateAlertFromBusinessActionKey = "CreateAlertFromBusinessAction";
	/**
	 * Holds the same string as the constant of the same name in
	 * ThornhillBusinessMetricPathSelectable, so both selectables respond to one action key.
	 */
	public static final String kSetAlertNotificationsFromMetricPathActionKey= 
											"SetAlertNotificationsFromMetricPathAction";
	
	public ThornhillBusinessProcessSelectable(ThornhillBusinessProcess thornhillBusinessProcess,
			IGenericServices genericServices, Component parentComponent,
			BusinessUserInterface businessUI) {
		super(thornhillBusinessProcess, genericServices, parentComponent, businessUI);
	}
	
	protected ThornhillBusinessProcess getThornhillBusinessProcess() {
		return (ThornhillBusinessProcess)getUserObject();
	}
	
	protected BusinessUserInterface getBusinessUI(){
		return (BusinessUserInterface)getManagerUI();
	}
		
	/**
	 * Exactly these three keys are reported as available. Every other key is false.
	 */
	public boolean hasAction(String actionKey) {
		if (actionKey.equals(kCreateMetricGroupingFromBusinessActionKey) ||
			actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey) ||
			actionKey.equals(kCreateAlertFromBusinessActionKey)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the notifications key produces an action. The grouping and alert keys accepted by
	 * hasAction return null here.
	 */
	public IExtendedAction getAction(String actionKey) {
		IExtendedAction returnAction =  null;
		if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
		{
			returnAction = getBusinessUI().getSetAlertNotificationsFromMetricPathAction(getParentComponent(), (ThornhillMetricPath)getUserObject());
		}
 		return returnAction;
	}
	
	/**
	 * Unlike the metric path selectable, the lookup here goes by the process's metric prefix
	 * rather than by the path object. Any key other than notifications is reported as enabled.
	 */
	public boolean isActionEnabled(String actionKey)
	{
		if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
		{
			//Enabled only if an entity alert exists for this metric prefix
			if(AppMapEntityAlertUtils.getMapEntityAlertFromMetricPrefix(getBusinessUI().getThornhillUserInterface(),((ThornhillMetricPath)getUserObject()).getAgentMetricPrefix()) != null){ 
				 return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Every property key returns null for a process.
	 */
	public Object getProperty(String propertyKey) {
		return null;
	}
}
