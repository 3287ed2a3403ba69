/*
 * Finds the tracer groups on an agent whose current active state differs from their static active
 * state. Each is reported to the status listeners as a criteria holding the group name, both
 * active states and the permanent flag. executeQuery asks the service for the groups through an
 * inner ResultCallback wrapped in a CallbackCloseConnector; on failure it closes the connector and
 * rethrows as DynamicInstrumentationException. The callback settles the outcome in executeOnResult
 * and fires one event from executeOnClosing. The criteria list is null whenever the outcome is a
 * failure, so listeners must accept a null list.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AGroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class listens for requests to return a list of valid tracer groups.
 *
 */
public class MakePermanentInstrumentationController extends ADynamicInstrumentationController {
	
	/**
	 * Create a MakePermanentInstrumentationController
	 * 
	 * @param genericServices
	 *            The Generic Services object
	 * @param manager
	 *            The Dynamic Instrumentation Manager to be used
	 * @param agentName
	 *            The agent to restrict this action to
	 * @param criteria
	 *            The criteria for this action
	 */
	public MakePermanentInstrumentationController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName, DynamicInstrumentationCriteria criteria)
	{
		super(genericServices, manager, agentName, criteria);
	}

	@Override
	protected void executeQuery() throws DynamicInstrumentationException {
		CallbackCloseConnector cbc = null;
				
		try {
			
			 IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			 GroupInstrumentationInfoNotification callback = new GroupInstrumentationInfoNotification(this.getManager().getPostOffice(), new ResultCallback());
			 cbc = new CallbackCloseConnector(callback);
			 service.getGroups(this.getAgentName(), this.getManager().getSessionToken(), callback);
			 
		}
		catch (Exception exception) { //if an exception occurs, close cbc here in order to
			//release the post office resources.
			try {
				// cbc is still null if obtaining the service or building the notification threw,
				// and then there is nothing to close.
				if (cbc != null) {
					cbc.close();
				}
			} catch (Exception e) {
				//Module feedback is needed for logs
				this.getGenericServices().IGenericServices_getModuleFeedback().warn(Messages.getString("MakePermanentInstrumentationController.CallbackFailureMessage") + e.getMessage()); 
				// A failed close is only logged, as a warning with the message and as debug with
				// the stack trace; the original exception is still rethrown below.
				this.getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("MakePermanentInstrumentationController.CallbackFailureMessage"), e);
			}
			
			
			throw new DynamicInstrumentationException(Messages.getString("MakePermanentInstrumentationController.GetTracerGroupsFailed"), exception, new SimpleLocalizableMessage(Messages.getString("MakePermanentInstrumentationController.GetTracerGroupsExceptionMessage")));
		}

		
	}

	private class ResultCallback extends AGroupInstrumentationInfoNotification {

		/**
		 * These defaults, failure with a null list, are what closing reports if no result has
		 * arrived.
		 */
		private boolean fSucceded = false;
		private List<DynamicInstrumentationCriteria> fCriterias = null;
		private String fMessage = Messages.getString("MakePermanentInstrumentationController.GetTracerGroupsFailedStatusMessage");
		@Override
		public void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException {

			// The outcome is decided by isError rather than by testing for status zero as the
			// other controllers do.
			if (!result.isError()) {
				
				List<GroupInstrumentationInfo> resultList = result.getInstrumentationInfos();
				
				this.fCriterias = new ArrayList<DynamicInstrumentationCriteria>();
				
				DynamicInstrumentationCriteria tempCriteria = null;
				
				for (int nIndex = 0; nIndex < resultList.size(); nIndex++) {
					
					// For example, a group that is active now but not statically active is kept,
					// while one that is active in both states is dropped.
					if ((resultList.get(nIndex).isActive() != resultList.get(nIndex).isStaticActive())) { // keep only the groups whose active state
																						// differs from their static active state
						
						tempCriteria = new DynamicInstrumentationCriteria();
						
						tempCriteria.setGroupName(resultList.get(nIndex).getGroupName());
						tempCriteria.setActiveGroup(resultList.get(nIndex).isActive());
						tempCriteria.setStaticActiveGroup(resultList.get(nIndex).isStaticActive());
						tempCriteria.setPermanent(resultList.get(nIndex).isPermanent());
						this.fCriterias.add(tempCriteria);
						
					}
					
				}
				
				// If no group passes the filter, this is reported as a failure with the
				// NoTracerGroups message and a null list rather than an empty one.
				if (!this.fCriterias.isEmpty()) {
					
					this.fSucceded = true;
					this.fMessage = Messages.getString("MakePermanentInstrumentationController.GetTracerGroupsSucceeded");
					
				} else {
					
					this.fSucceded = false;
					this.fMessage = Messages.getString("MakePermanentInstrumentationController.NoTracerGroupsStatusMessage");
					this.fCriterias = null;
					
				}
				
			} else { //the result is an error
				
				// Status 109 produces the ConnectionLost message filled in with the agent's name;
				// any other error status keeps the default failure message.
				if (result.getStatus() == 109) {
					this.fSucceded = false;
					this.fMessage = MessageFormat.format(Messages.getString("MakePermanentInstrumentationController.ConnectionLostMessage"), MakePermanentInstrumentationController.this.getAgentName().getAgentName());
					this.fCriterias = null;
					
				} else {
					
					this.fSucceded = false;
					this.fCriterias = null;
					
				}
				
			}

		}

		@Override
		public void executeOnClosing() throws ConnectionException {
			// Reports whatever executeOnResult left, or the failure defaults if it never ran.
			MakePermanentInstrumentationController.this.fireStatusEvent(this.fSucceded, this.fMessage, this.fCriterias);
		}
		
	}

}
