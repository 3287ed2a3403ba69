/*
 * Builds the actions that the dynamic instrumentation screens attach to menus and buttons, and
 * gives those actions access to the managers and the logged-in user. Each action factory creates a
 * new helper object for one request and returns that helper's action cast to IExtendedAction.
 * Every helper gets this object as a back-reference, which it uses to reach the dynamic
 * instrumentation manager, the agent manager, the generic services and the current user.
 * getThornhillUser walks from the console UI handle down to the login session and returns null if
 * that walk fails.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class DynamicInstrumentationUserInterface extends AManagerUserInterface {

	/**
	 * Kept with its concrete type so helpers can get a DynamicInstrumentationManager from
	 * getDynamicInstrumentationManager without a cast.
	 */
	private DynamicInstrumentationManager fManager;
	private AgentManager fAgentManager;

	public DynamicInstrumentationUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, DynamicInstrumentationManager manager, AgentManager agentManager) {
		super(genericServices, userInterface, manager);
		fManager = manager;
		fAgentManager = agentManager;
	}
	
	public AgentManager getAgentManager() {
		return fAgentManager;
	}
	
	public DynamicInstrumentationManager getDynamicInstrumentationManager() {
		return fManager;
	}

	/**
	 * Each call builds a fresh helper, so the returned action is bound to this agent, calling
	 * method and trace controller. The cast throws ClassCastException if the helper's action is
	 * not an IExtendedAction.
	 */
	public IExtendedAction getViewAllCalledMethodsAction(java.awt.Component parentComponent, AgentName agentName, String callingClassName, String callingMethod, String callingMethodDescriptor, TransactionTraceController controller) {
		ViewAllCalledMethodsUtil util = new ViewAllCalledMethodsUtil(this, parentComponent, agentName, callingClassName, callingMethod, callingMethodDescriptor, controller);
		return (IExtendedAction) util.getAction();
	}

	public IExtendedAction getTemporaryInstrumentAllCalledMethodsAction(java.awt.Component parentComponent, AgentName agentName, String callingClassName, String callingMethod, String callingMethodDescriptor, String resourceName, TransactionTraceController controller) {
		TemporaryInstrumentAllCalledMethodsUtil util = new TemporaryInstrumentAllCalledMethodsUtil(this, parentComponent, agentName, callingClassName, callingMethod, callingMethodDescriptor, resourceName, controller);
		return (IExtendedAction) util.getAction();
	}
	
	/**
	 * Permanent instrumentation needs both identities: the calling method the trace came from, and
	 * the target class, method and descriptor to instrument.
	 */
	public IExtendedAction getPermanentInstrumentationAction(Component parentComponent, AgentName agentName, String callingClassName, String callingMethod, String callingMethodDescriptor, String className, String method, String methodDescriptor, String resourceName, TransactionTraceController controller) {
		PermanentInstrumentationUtil util = new PermanentInstrumentationUtil(this, parentComponent, agentName, callingClassName, callingMethod, callingMethodDescriptor, className, method, methodDescriptor, resourceName, controller);
		return (IExtendedAction) util.getAction();
	}
	
	/**
	 * Removal identifies the instrumentation by class pattern, method, descriptor and resource,
	 * plus tracer type and group name.
	 */
	public IExtendedAction getRemoveInstrumentationAction(Component parentComponent, AgentName agentName, String classPattern, String method, String methodDescriptor, String resourceName, String tracerType, String groupName) {
		RemoveInstrumentationUtil util = new RemoveInstrumentationUtil(this, parentComponent, agentName, classPattern, method, methodDescriptor, resourceName, tracerType, groupName);
		return (IExtendedAction) util.getAction();
	}
	
	public IExtendedAction getInstrumentationInfoAction(Component parentComponent, AgentName agentName, String className, String methodSignature) {
		GetInstrumentationInfoUtil util = new GetInstrumentationInfoUtil(this, parentComponent, agentName, className, methodSignature);
		return (IExtendedAction) util.getAction();
	}
	
	/**
	 * Only the agent is needed here, because the export helper first queries the agent for its
	 * labels.
	 */
	public IExtendedAction getExportInstrumentationAction(Component parentComponent, AgentName agentName) {
		ExportInstrumentationUtil util = new ExportInstrumentationUtil(this, parentComponent, agentName);
		return (IExtendedAction) util.getAction();
	}

	public IExtendedAction getRemoveLabeledInstrumentationAction(Component parentComponent, AgentName agentName) {
		RemoveLabeledInstrumentationUtil util = new RemoveLabeledInstrumentationUtil(this, parentComponent, agentName);
		return (IExtendedAction) util.getAction();
	}
	
	/**
	 * Returns null when any call in the chain throws, including a NullPointerException from a null
	 * link, so callers must handle a null user.
	 */
	public ThornhillUser getThornhillUser() {
		ThornhillUser user = null;
		
		try {
			// Query the login session directly to get user information.  
			user = getThornhillUserInterface().getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();			
		} catch (Throwable e) {
			// checked exceptions are not thrown but bugs do cause runtime exceptions 
		}

		return user;
	}
	

}
