/*
 * A selectable for single business metrics. It exposes the metric's shutoff state and offers no
 * actions: hasAction is always false and getAction always returns null. Two private helpers find
 * the same attribute under the "called" path that
 * ThornhillBusinessMetricPathSelectable.getCalledESEPath derives. They then ask the owning agent
 * for an action that produces that metric, with the source metric's icon.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

import javax.swing.Icon;

public class ThornhillBusinessMetricSelectable extends AThornhillItemSelectable {

	public static final String kCreateAlertFromMetricActionKey = "CreateAlertFromMetricAction";
	public static final String kCreateMetricGroupingFromMetricActionKey = "CreateMetricGroupingFromMetricAction";
	public static final String kCreateSnmpCollectionFromMetricActionKey = "CreateSnmpCollectionFromMetricAction";

	public ThornhillBusinessMetricSelectable(
			ThornhillMetric thornhillMetric, IGenericServices genericServices, Component parentComponent,
			BusinessUserInterface businessUI) {
		super(thornhillMetric, genericServices, parentComponent, businessUI);
	}

	/**
	 * As with metric paths, only "ShutoffStateProperty" returns a Boolean, and any other key
	 * returns null.
	 */
	public Object getProperty(String propertyKey) {
		if(propertyKey.equals("ShutoffStateProperty")) {
			return new Boolean(getThornhillMetric().isShutoff());
		}
		return null;
	}
	
	/**
	 * No key is accepted, so callers get no actions for a single metric.
	 */
	public boolean hasAction(String actionKey)
	{
		return false;
	}
	
	public IExtendedAction getAction(String actionKey)
	{
		return null;
	}
	
	public ThornhillMetric getThornhillMetric() {
		return (ThornhillMetric)getUserObject();
	}
	
	protected BusinessUserInterface getBusinessUI(){
		return (BusinessUserInterface)getManagerUI();
	}
	private AgentMetric getCalledAgentMetric (){
		AgentMetric attribute = getThornhillMetric().getAgentMetric();
		//Does the attribute have a called ese path associated with it?
		try {
			// A null result means no segment of the metric's prefix starts with "Called ".
			AgentMetricPrefix calledPath = ThornhillBusinessMetricPathSelectable.getCalledESEPath(attribute.getAgentMetricPrefix());
			if (calledPath == null){
				return null;
			}
			//the same attribute under the called path
			return AgentMetric.getAgentMetric(calledPath, attribute.getAttributeName(), attribute.getAttributeType());
		} catch(BadlyFormedNameException ex){
			//ese path is ill-formed...
			getBusinessUI().getConsole().getModuleFeedback().verbose(ex);
			return null;
		}
	}
	// Action producing the metric of the called path, or null if there is none
	private IExtendedAction getProduceCalledThornhillMetricAction(){
		AgentMetric calledAttribute = getCalledAgentMetric();
		if (calledAttribute == null){
			return null;
		}
		// Uses the icon keyed by this metric's image key, so the produced action shows the same
		// image as the source metric.
		Icon icon = getGenericServices().IGenericServices_getImageBroker().getImageIcon(getThornhillMetric().getImageKey());
		return getThornhillMetric().getOwningThornhillAgent().getProduceThornhillMetricAction(calledAttribute, icon);
	}

}
