/*
 * Asks the agent proxy service to save the tracer groups of one agent, and reports the outcome as
 * a status event with no criteria. executeQuery wraps a ResultCallback in a notification and
 * passes it to saveGroups. A failure while sending closes the connector if one exists and is then
 * rethrown as a DynamicInstrumentationException. The callback chooses success from the result's
 * error flag and holds its message until closing.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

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
import java.util.List;

public class SaveGroupChangesController extends ADynamicInstrumentationController {
	
	public SaveGroupChangesController(	IGenericServices inGenericServices,
										DynamicInstrumentationManager inManager,
										AgentName inAgentName, 
										DynamicInstrumentationCriteria inCriteria,
										List<DynamicInstrumentationCriteria> groupsList) {
		super(inGenericServices, inManager, inAgentName, inCriteria);
	}

	
	protected void executeQuery() throws DynamicInstrumentationException {
		// Null until the notification is wrapped, and only then does the catch block try to close
		// it.
		CallbackCloseConnector callbackClosing = null;
		try
		{
			IAgentDynamicInstrumentationProxyServiceWithCallbacks dynamicInstrumentationProxyService = getService();
			GroupInstrumentationInfoNotification notification = new GroupInstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
			callbackClosing = new CallbackCloseConnector(notification);
			dynamicInstrumentationProxyService.saveGroups(getAgentName(), getManager().getSessionToken(), notification);
		} catch(Exception exception)
		{
			if (callbackClosing != null) {
				try {
					callbackClosing.close();
				} catch (Exception e2) {
					getGenericServices().IGenericServices_getModuleFeedback().warn(Messages.getString("SaveGroupChangesController.CallbackFailureMessage"), e2);
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("SaveGroupChangesController.CallbackFailureMessage"), e2);
				}
			}
			// Every sending failure ends here, wrapping the original exception with a localizable
			// message. No status event is fired from executeQuery itself.
			throw new DynamicInstrumentationException(Messages.getString("SaveGroupChangesController.SaveTracerGroupsFailed"), exception, new SimpleLocalizableMessage(Messages.getString("SaveGroupChangesController.TracerGroupsFailedExceptionMessage")));
		}
	}
	
	private class ResultCallback extends AGroupInstrumentationInfoNotification
	{
		private boolean fSucceded = false;
		/**
		 * Starts as failure with the SaveTracerGroupsFailedStatus message, so a close with no
		 * result reports failure.
		 */
		private String fMessage = Messages.getString("SaveGroupChangesController.SaveTracerGroupsFailedStatus");
		
		public void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException
		{
			// A result flagged as an error fails in either branch. Status 109 keeps the default
			// failure message. Any other error status, for example 5, fills the
			// CloseConnectionMessage pattern with the agent's name through MessageFormat. A result
			// without the error flag sets success and the succeeded message.
			if(result.isError())
		{
			if (result.getStatus() != 109)
			{
				fSucceded = false;
				fMessage = MessageFormat.format(Messages.getString("SaveGroupChangesController.CloseConnectionMessage"),  getAgentName().getAgentName());
			} else
			{
				fSucceded = false;
			}
		} else
		{
			fSucceded = true;
			fMessage = Messages.getString("SaveGroupChangesController.SaveTracerGroupsSucceeded");
		}
		}
		/**
		 * Fires on every call with a null criteria list. There is no guard here against repeated
		 * closing.
		 */
		public void executeOnClosing() throws ConnectionException
		{
			fireStatusEvent(fSucceded, fMessage, null);
		
		}
	}
}
