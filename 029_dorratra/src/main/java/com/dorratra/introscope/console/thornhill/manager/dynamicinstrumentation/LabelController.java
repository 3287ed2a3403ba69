/*
 * Collects every label name known on an agent into one DynamicInstrumentationCriteria, whose class
 * name is fixed to "Label", and reports it to the status listeners. executeQuery sends the label
 * request with an inner ResultCallback wrapped in a notification and a CallbackCloseConnector. On
 * failure it logs the error, then closes the connector if it was created and otherwise fires a
 * failure event with an empty list. Results may come in several parts: labels build up across
 * every status-zero part, but success is set only when the part marked as last arrives.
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

import java.util.ArrayList;
import java.util.List;

/**
 * This is the controller that interacts with the model to retrive a list of labels.
 * It then updates the listeners with the results of the query.
 * 
 * 
 */
public class LabelController extends ADynamicInstrumentationController
{
	
	/**
	 * Creates a LabelController
	 * 
	 */
	public LabelController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName)
	{
		// Null criteria, because the query takes no filter.
		super(genericServices, manager, agentName, null);
	}

	protected void executeQuery() throws DynamicInstrumentationException
	{
		CallbackCloseConnector cbc = null;
		try
		{
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			// This overload takes no label argument, so it returns labels rather than the tracers
			// under one label.
			InstrumentationInfoNotification result = new InstrumentationInfoNotification(this.getManager().getPostOffice(), new ResultCallback());
			cbc = new CallbackCloseConnector(result);
			service.getLabelInstrumentationInfo(this.getAgentName(), this.getManager().getSessionToken(), result);
		}
		catch (Exception e)
		{
			getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			if(cbc != null){
				try {
					cbc.close();
				} catch (ConnectionException exception) {
					getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("LabelController.ConnectorClosingFailure"), exception);;
				}
				
			} else {
				fireStatusEvent(false, Messages.getString("LabelController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>());
			}
		}
	}

	private class ResultCallback extends AInstrumentationInfoNotification
	{
		private boolean fSuccess;
		private String fMessage = Messages.getString("LabelController.RequestFailure");
		private DynamicInstrumentationCriteria fCriteria = new DynamicInstrumentationCriteria();
		private List<DynamicInstrumentationCriteria> fCriterias;		
		
		public ResultCallback()
		{
			super();
			fCriteria.setClassName("Label");
			fCriterias = new ArrayList<DynamicInstrumentationCriteria>();
			fCriterias.add(fCriteria);
		}
		
		@SuppressWarnings("unchecked")
		public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException
		{
			if (result.getStatus() == 0)
			{
				// Each label is cast to String and added to the one shared criteria, so labels
				// from every part end up together.
				for (Object label:result.getLabels())
				{
					fCriteria.addLabel((String)label);
				}
				// A non-last part adds labels but keeps the failure outcome; for example, two
				// parts where only the second is marked last end as success with the labels of
				// both.
				if(result.isLastResult()){
					fSuccess = true;
					fMessage = Messages.getString("LabelController.RequestSuccess");
				}
			}
			else if(result.getStatus() == 115){
				fSuccess = false;
				fMessage = Messages.getString("LabelController.AgentBusy");
			}
		}

		@Override
		public void executeOnClosing() throws ConnectionException
		{
			// There is no guard here, so each closing call fires again with the same list object.
			fireStatusEvent(fSuccess, fMessage, fCriterias);
		}
		
	}
}
