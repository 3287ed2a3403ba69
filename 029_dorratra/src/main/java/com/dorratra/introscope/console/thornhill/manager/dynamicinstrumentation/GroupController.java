/*
 * Fetches the names of the tracer groups defined on an agent. The names reach the status listeners
 * packed into a single DynamicInstrumentationCriteria. executeQuery wraps an inner ResultCallback
 * in a notification, ties it to a CallbackCloseConnector and asks the service for the groups, and
 * the answer arrives through the callback. Errors are logged and never thrown. A failure before
 * the connector exists fires a failure event directly, while a later failure closes the connector
 * instead. The callback reports once on closing, guarded by a flag.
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

import java.util.ArrayList;
import java.util.List;

/**
 * This is the controller that interacts with the model to retrive a list of valid groupNames.
 * It then updates the listeners with the results of the query.
 * 
 * 
 */
public class GroupController extends ADynamicInstrumentationController
{
	
	/**
	 * Creates a GroupController
	 * 
	 */
	public GroupController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName)
	{
		// Null criteria, because the group query takes no filter.
		super(genericServices, manager, agentName, null);
	}

	protected void executeQuery() throws DynamicInstrumentationException
	{
		CallbackCloseConnector cbc = null;
		
		try{
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			GroupInstrumentationInfoNotification result = new GroupInstrumentationInfoNotification(this.getManager().getPostOffice(), new ResultCallback());
			cbc = new CallbackCloseConnector(result);
			service.getGroups(this.getAgentName(), this.getManager().getSessionToken(), result);
		}
		catch (Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// Once the connector exists, failure is handled by closing it rather than by firing
			// here; before that, listeners get a failure event with an empty list straight away.
			if(cbc != null){
				try {
					cbc.close();
				} catch (ConnectionException exception) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("GroupController.ConnectorClosingFailure"), exception);;
				}
			} else {
				fireStatusEvent(false, Messages.getString("GroupController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>());
			}
		}
	}

	private class ResultCallback extends AGroupInstrumentationInfoNotification
	{
		/**
		 * Ensures executeOnClosing fires at most one status event even if closing is signalled
		 * more than once.
		 */
		private boolean fClosed;
		private boolean fSuccess;
		private String fMessage = Messages.getString("GroupController.RequestFailure");
		private DynamicInstrumentationCriteria fCriteria = new DynamicInstrumentationCriteria();
		private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();		
		
		/**
		 * The one criteria is put in the list up front, so listeners always get a one-element
		 * list, with no groups added on failure.
		 */
		public ResultCallback()
		{
			super();
			fCriterias.add(fCriteria);
		}
		
		@SuppressWarnings("unchecked")
		public void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException
		{
			if (result.getStatus() == 0)
			{
				List<String> groups = new ArrayList<String>();
				// Group names are the keys of the returned map; each key is cast to String, so a
				// key of another type would throw ClassCastException.
				for (Object group:result.getIntrumentationInfo().keySet()){
					groups.add((String)group);
				}
				fCriteria.addGroups(groups);
				fSuccess = true;
				fMessage = Messages.getString("GroupController.RequestSuccess");
			}
			else if(result.getStatus() == 115){
				fSuccess = false;
				fMessage = Messages.getString("GroupController.AgentBusy");
			}
		}

		public void executeOnClosing() throws ConnectionException
		{
			if(!fClosed){
				fireStatusEvent(fSuccess, fMessage, fCriterias);
				fClosed = true;
			}
		}
		
	}
}
