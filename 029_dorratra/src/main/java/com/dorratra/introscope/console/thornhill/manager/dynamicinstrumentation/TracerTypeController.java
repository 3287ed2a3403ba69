/*
 * Queries the tracer types available for one class and method signature, and delivers them in a
 * single criteria inside a one-element list. executeQuery wraps a ResultCallback in a notification
 * and passes it to getAvailableTracerTypes. receiveResult fills the callback's shared criteria,
 * and executeOnClosing fires the status event once. A failure before the connector exists is
 * reported directly with an empty list.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ADynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.List;

public class TracerTypeController extends ADynamicInstrumentationController {
	/**
	 * The class name and signature are kept here because this controller passes null as the base
	 * criteria and reads these fields when querying.
	 */
	private String fClassName;
	private String fMethodSignature;
	
	
	public TracerTypeController(IGenericServices inGenericServices, DynamicInstrumentationManager inManager, AgentName inAgentName, String inClassName, String inMethodSignature) {
		super(inGenericServices, inManager, inAgentName, null);
		fClassName = inClassName;
		fMethodSignature = inMethodSignature;
	}
	
	
	protected void executeQuery() throws DynamicInstrumentationException {
		CallbackCloseConnector callbackClosing = null;

		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks dynamicInstrumentationProxyService = getService();
			DynamicInstrumentationNotification notification = new DynamicInstrumentationNotification(getManager().getPostOffice(), new ResultCallback());
			callbackClosing = new CallbackCloseConnector(notification);
			// The signature is passed before the class name, matching the order of getMethodCalls
			// in the other controllers.
			dynamicInstrumentationProxyService.getAvailableTracerTypes(getAgentName(), getManager().getSessionToken(), notification, fMethodSignature, fClassName);
		} catch (Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// With a connector, it is closed and any close error is logged. Without one, a failure
			// status with an empty list is fired directly.
			if (callbackClosing != null) {
				try {
					callbackClosing.close();
				} catch (ConnectionException ce) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("TracerTypeController.ConnectorClosingFailure"), ce);
				}
			} else {
				fireStatusEvent(false, Messages.getString("TracerTypeController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>());
			}
		}
	}
	
	
	private class ResultCallback extends ADynamicInstrumentationNotification {
		private boolean fClosed;
		private boolean fSuccess;
		private String fMessage = Messages.getString("TracerTypeController.RequestFailure");
		/**
		 * The single criteria is added to the list in the constructor, so listeners always get
		 * exactly one element, which holds no tracers when the request fails.
		 */
		private DynamicInstrumentationCriteria fCriteria = new DynamicInstrumentationCriteria();
		private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();
		
		
		public ResultCallback() {
			super();
			fCriterias.add(fCriteria);
		}
		

		public void receiveResult(DynamicInstrumentationResult result) throws ConnectionException {
			if (result.getStatus() == 0) {
				List<String> tracers = new ArrayList<String>();
				// Each available tracer is cast to String, and a non-String element throws
				// ClassCastException before success is set.
				for (Object obj : result.getAvailableTracers()) tracers.add((String)obj);
				
				fCriteria.addTracers(tracers);
				fSuccess = true;
				fMessage = Messages.getString("TracerTypeController.RequestSuccess");
			}
			// Status 115 selects the AgentBusy message. Other non-zero statuses keep the failure
			// default.
			if (result.getStatus() == 115) {
				fSuccess = false;
				fMessage = Messages.getString("TracerTypeController.AgentBusy");
			}
		}


		public void executeOnClosing() throws ConnectionException {
			// The guard makes only the first close fire an event. The flag is set after firing, so
			// if fireStatusEvent throws, a later close fires again.
			if (!fClosed) {
				fireStatusEvent(fSuccess, fMessage, fCriterias);
				fClosed = true;
			}
		}
	}
}
