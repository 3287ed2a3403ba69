/*
 * Asks the agent proxy service to remove the instrumentation selected by the criteria's labels,
 * and reports the outcome as a status event with no criteria. executeQuery wraps a ResultCallback
 * in a notification and passes it with the labels to removeInstrumentation. The callback maps the
 * result status to a flag and a message. executeOnClosing fires them at most once.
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

public class RemoveLabeledInstrumentationController extends ADynamicInstrumentationController {
	
	
	public RemoveLabeledInstrumentationController(IGenericServices inGenericServices, DynamicInstrumentationManager inManager, AgentName inAgentName, DynamicInstrumentationCriteria inCriteria) {
		super(inGenericServices, inManager, inAgentName, inCriteria);
	}
	

	protected void executeQuery() throws DynamicInstrumentationException {
		// Null until the notification is wrapped, and the catch block branches on it.
		CallbackCloseConnector callbackClosing = null;

		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks dynamicInstrumentationProxyService = getService();
			InstrumentationInfoNotification notification = new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
			callbackClosing = new CallbackCloseConnector(notification);
			// Exceptions are logged at debug and not rethrown.
			dynamicInstrumentationProxyService.removeInstrumentation(getAgentName(), getManager().getSessionToken(), notification, getCriteria().getLabels());
		} catch (Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// With a connector, the failure is handled by closing it and logging any close error.
			// Without one, the failure status is fired directly here, so each exception takes one
			// path only.
			if (callbackClosing != null) {
				try {
					callbackClosing.close();
				} catch (ConnectionException ce) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("RemoveLabeledInstrumentationController.RemoveLabeledInstrumentationFailedMsg_Log"), ce);
				}
			} else {
				fireStatusEvent(false, Messages.getString("RemoveLabeledInstrumentationController.RemoveLabeledInstrumentationFailedMsg_Log"), null);
			}
		}
	}
	
	
	private class ResultCallback extends AInstrumentationInfoNotification {
		/**
		 * Set after the first status event so that repeated executeOnClosing calls on the same
		 * callback fire nothing further.
		 */
		private boolean fClosed;
		private boolean fSuccess;
		/**
		 * The failure message is the default, so a close with no result, or with a status other
		 * than 0 or 115, reports failure.
		 */
		private String fMessage = Messages.getString("RemoveLabeledInstrumentationController.RemoveLabeledInstrumentationFailedMsg_Log");
		
		
		public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException {
			// Status 0 marks success and status 115 selects the agent busy message. Other statuses
			// leave the failure defaults in place.
			if (result.getStatus() == 0) {
				fSuccess = true;
				fMessage = Messages.getString("RemoveLabeledInstrumentationController.RemoveLabeledInstrumentationSuccessMsg_Log"); 
			} else if (result.getStatus() == 115) {
				fSuccess = false;
				fMessage = Messages.getString("RemoveLabeledInstrumentationController.AgentBusyMsg_Log"); 
			} 
		}


		public void executeOnClosing() throws ConnectionException {
			// The event is fired before the flag is set. If fireStatusEvent throws, the flag stays
			// false and a later close fires again.
			if (!fClosed) {
				fireStatusEvent(fSuccess, fMessage, null);
				fClosed = true;
			} 
			
		}
	}
}
