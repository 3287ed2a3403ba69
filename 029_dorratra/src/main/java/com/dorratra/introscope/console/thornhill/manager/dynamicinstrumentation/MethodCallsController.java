/*
 * Asks the agent proxy service for the methods called from one calling class and method, and turns
 * the answer into criteria for the listeners. executeQuery wraps a ResultCallback in a
 * notification and passes it to getMethodCalls. The callback's executeOnResult builds one criteria
 * per returned call and stores the outcome in its own fields. executeOnClosing later fires one
 * status event from those fields. A failure before the connector exists is reported at once with
 * an empty list.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AMethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MethodCallsController extends ADynamicInstrumentationController {
	/**
	 * Image broker taken from the generic services at construction and attached to every criteria
	 * built from a result, so it must be set before any callback runs.
	 */
	private ImageBroker fImageBroker;
	
	
	public MethodCallsController(IGenericServices inGenericServices, DynamicInstrumentationManager inManager, AgentName inAgentName, DynamicInstrumentationCriteria inCriteria) {
		super(inGenericServices, inManager, inAgentName, inCriteria);
		fImageBroker = inGenericServices.IGenericServices_getImageBroker();
	}
	
	
	protected void executeQuery() throws DynamicInstrumentationException {
		// Stays null until the notification is wrapped, and the catch block uses it to choose
		// between firing a failure status and closing the connector.
		CallbackCloseConnector callbackClosing = null;

		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks dynamicInstrumentationProxyService = getService();
			MethodCallsNotification notification = new MethodCallsNotification(getManager().getPostOffice(), new ResultCallback());
			callbackClosing = new CallbackCloseConnector(notification);
			dynamicInstrumentationProxyService.getMethodCalls(getAgentName(), getManager().getSessionToken(), notification, getCriteria().getCallingMethodSignature(), getCriteria().getCallingClassName());
		} catch (Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// An exception from getService or from building the notification leaves no connector,
			// so the failure status with an empty criteria list is fired here. Once the connector
			// exists, this method only closes it and logs, and fires no status itself.
			if (callbackClosing == null) {
				fireStatusEvent(false, Messages.getString("MethodCallsController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>());
			}
			if (callbackClosing != null) {
				try {
					callbackClosing.close();
				} catch (ConnectionException ce) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("MethodCallsController.ConnectorClosingFailure"), ce);
				}
			}
		}
	}
	
	
	/**
	 * Holds the outcome between executeOnResult and executeOnClosing. With the defaults, a close
	 * with no result reports failure, the RequestFailure message and an empty list.
	 */
	private class ResultCallback extends AMethodCallsNotification {
		private boolean fSuccess;
		private String fMessage = Messages.getString("MethodCallsController.RequestFailure");
		private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();
		
		
		public void executeOnResult(MethodCallsResult result) throws ConnectionException {
			// On status 0, each returned call becomes a criteria that pairs the requested calling
			// class and signature with the callee's class and signature and its instrumentable and
			// instrumented flags. Each element is cast to ClassMethodPair, so any other element
			// type throws ClassCastException before success is set.
			if (result.getStatus() == 0) {
				Collection calls = result.getMethodCalls(); 
				for (Object methodCallObj : calls) {
					DynamicInstrumentationResult.ClassMethodPair call = (DynamicInstrumentationResult.ClassMethodPair)methodCallObj;
					DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria(getCriteria().getCallingClassName(), getCriteria().getCallingMethodSignature(), call.getClassName(), call.getMethodSignature(), call.isInstrumentable(), call.isInstrumented());
					criteria.setImageBroker(fImageBroker);
					fCriterias.add(criteria);
				}
				
				fSuccess = true;
				fMessage = Messages.getString("MethodCallsController.RequestSuccess");
			}
			// Status 115 selects the AgentBusy message. Because this check and the status 0 check
			// are exclusive, any other status leaves the fields unchanged.
			if (result.getStatus() == 115) {
				fSuccess = false;
				fMessage = Messages.getString("MethodCallsController.AgentBusy");
			}
		}


		/**
		 * Reports the stored success flag, message and criteria list to the listeners.
		 */
		public void executeOnClosing() throws ConnectionException {
			fireStatusEvent(fSuccess, fMessage, fCriterias);
		}
	}
}
