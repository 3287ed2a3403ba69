/*
 * A selectable for business metric paths. It exposes the shutoff state as a property and decides
 * which alert actions a path offers from its concrete subtype. Actions are enabled from the entity
 * alert lookup, and their creation is delegated to BusinessUserInterface. The static
 * getCalledESEPath helper rewrites a prefix to the part after its last "Called " segment, and
 * ThornhillBusinessMetricSelectable also uses it.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransactionComponent;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;
import java.util.LinkedList;

public class ThornhillBusinessMetricPathSelectable extends AThornhillItemSelectable {

	public static final String kCreateMetricGroupingFromMetricPathActionKey = "CreateMetricGroupingFromMetricPathAction";
	/**
	 * These action keys are matched by exact string comparison in hasAction, getAction and
	 * isActionEnabled.
	 */
	public static final String kCreateEntityAlertFromMetricPathActionKey = "CreateEntityAlertFromMetricPathAction";
	public static final String kSetAlertNotificationsFromMetricPathActionKey = "SetAlertNotificationsFromMetricPathAction";
	public static final String kCreateSnmpCollectionFromMetricPathActionKey = "CreateSnmpCollectionFromMetricPathAction";

	/**
	 * The trailing space is part of the prefix, so stripping its length turns "Called beta" into
	 * "beta".
	 */
	private static final String kBlamedPrefix = "Called " ;
    
	public ThornhillBusinessMetricPathSelectable(
			ThornhillMetricPath thornhillMetricPath,
			IGenericServices genericServices, Component parentComponent,
			BusinessUserInterface businessUI) {
			super(thornhillMetricPath, genericServices, parentComponent, businessUI);
	}

	/**
	 * Only "ShutoffStateProperty" yields a value, a Boolean taken from the path. Every other key
	 * gives null.
	 */
	public Object getProperty(String propertyKey) {
		if(propertyKey.equals("ShutoffStateProperty")) {
			return new Boolean (getThornhillMetricPath().isShutoff());
		}
		return null;
	}
	
	/**
	 * The notifications key is offered for every path. The create entity alert key is offered only
	 * for customer experience paths and transaction components. Everything else is false.
	 */
	public boolean hasAction(String actionKey){
		if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
		{
			return true;
		}
		if ((getUserObject() instanceof ThornhillCustomerExperienceMetricPath) || (getUserObject() instanceof ThornhillBusinessTransactionComponent))
		{
			// Entity alerts can be created for customer experience paths and transaction components
			return (actionKey.equals(kCreateEntityAlertFromMetricPathActionKey));  
		}
		
		return false;
	}
	
	/**
	 * Any key other than the two alert keys returns null, including the grouping and SNMP keys
	 * declared above.
	 */
	public IExtendedAction getAction(String actionKey){
		IExtendedAction returnAction = null;
		if (actionKey.equals(kCreateEntityAlertFromMetricPathActionKey))
		{
			returnAction = getBusinessUI().getCreateEntityAlertFromMetricPathAction(getParentComponent(),((ThornhillMetricPath) getUserObject()));
		}
		else if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
		{
			returnAction = getBusinessUI().getSetAlertNotificationsFromMetricPathAction(getParentComponent(),((ThornhillMetricPath) getUserObject()));
		}
		
		return returnAction;
	}
	
	/**
	 * Enabling is checked separately from hasAction. The notifications action is enabled only when
	 * an entity alert is found for this path, and every other key reports true.
	 */
	public boolean isActionEnabled(String actionKey)
	{
		if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
		{
			//Enabled only if an entity alert exists for this metric path
			if(AppMapEntityAlertUtils.getMapEntityAlertFromMetricPath(getBusinessUI().getThornhillUserInterface(),(ThornhillMetricPath)getUserObject()) != null){ 
				 return true;
			}
			return false;
		}
		return true;
	}
	
	protected ThornhillMetricPath getThornhillMetricPath() {
		return (ThornhillMetricPath) getUserObject();
	}
	
	/**
	 * Scans from the last segment backwards, so the last "Called " segment wins: "a \ Called x \
	 * Called y \ z" becomes "y \ z". A BadlyFormedNameException from building the prefix
	 * propagates to the caller.
	 */
	static AgentMetricPrefix getCalledESEPath(AgentMetricPrefix esePath)
					throws BadlyFormedNameException  {
		LinkedList <String> pathList = new LinkedList<String>();
		
		// Collects the segments from the end back to the last one starting with
		// kBlamedPrefix, which is kept without the prefix.
		// Example - "alpha \ Called beta \ gamma" becomes "beta \ gamma".

		for (int i = esePath.getSegmentCount() - 1; i >= 0; i--) {
			String pathSegment = esePath.getSegment(i);
	
			if (pathSegment.startsWith(kBlamedPrefix)) {
				String calledComponentName = pathSegment.substring(kBlamedPrefix.length());
				// Inserting at index 0 while walking backwards keeps the collected segments in
				// their original order.
				pathList.add(0,calledComponentName);
	
				String[] pathArray = pathList.toArray(new String[0]);
				return AgentMetricPrefix.getAgentMetricPrefix(pathArray);
			}
			pathList.add(0,pathSegment);
		}
		return null; // No segment with the called prefix.
	}
	
	/**
	 * The constructor passes a BusinessUserInterface to the superclass, and this cast relies on
	 * that.
	 */
	protected BusinessUserInterface getBusinessUI(){
		return (BusinessUserInterface)getManagerUI();
	}

}
