/*
 * Asks the agent proxy service to remove the one tracer described by the criteria's method
 * signature, class, resource name, tracer type and group, and reports the outcome as a status
 * event with no criteria. executeQuery wraps a ResultCallback in a notification and passes it to
 * removeInstrumentation. The callback records success only for status 0 and fires its stored
 * outcome when closed. A failure before the connector is built is reported directly.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

public class RemoveInstrumentationController extends ADynamicInstrumentationController {
	
	
	public RemoveInstrumentationController(IGenericServices inGenericServices, DynamicInstrumentationManager inManager, AgentName inAgentName, DynamicInstrumentationCriteria inCriteria) {
		super(inGenericServices, inManager, inAgentName, inCriteria);
	}
	

	protected void executeQuery() throws DynamicInstrumentationException {
		// Null until the connector wraps the notification, and this value decides which branch of
		// the catch block runs.
		CallbackCloseConnector callbackClosing = null;

		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks dynamicInstrumentationProxyService = getService();
			InstrumentationInfoNotification notification = new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
			callbackClosing = new CallbackCloseConnector(notification);
			dynamicInstrumentationProxyService.removeInstrumentation(getAgentName(), getManager().getSessionToken(), notification, getCriteria().getMethodSignature(), getCriteria().getClassName(), getCriteria().getResourceName(), getCriteria().getTracerType(), getCriteria().getGroupName());
		} catch (Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// For each exception exactly one path runs. With a connector, it is only closed and
			// any close failure is logged at debug. Without one, a failure status is fired
			// directly.
			if (callbackClosing != null) {
				try {
					callbackClosing.close();
				} catch (ConnectionException ce) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("RemoveInstrumentationController.RemoveInstrumentationError"), ce);
				}
			} else {
				fireStatusEvent(false, Messages.getString("RemoveInstrumentationController.RequestFailure"), null);
			}
		}
	}
	
	
	/**
	 * Starts as failure with the RequestFailure message, so closing without any result reports
	 * failure.
	 */
	private class ResultCallback extends AInstrumentationInfoNotification {
		private boolean fSuccess;
		private String fMessage = Messages.getString("RemoveInstrumentationController.RequestFailure");
		
		
		public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException {
			int status = result.getStatus();
			switch (status) {
			case 0:
				fSuccess = true;
				fMessage = Messages.getString("RemoveInstrumentationController.RequestSuccess");
				break;
			}
			
			// Any other status, agent busy included, keeps the failure message
		}


		/**
		 * The criteria list is null, so listeners get only the flag and the message from a
		 * removal.
		 */
		public void executeOnClosing() throws ConnectionException {
			fireStatusEvent(fSuccess, fMessage, null);
		}
	}
}
