/*
 * Lists the tracers that belong to one label, taken from the criteria's label name. Each tracer is
 * reported as a criteria holding class, method, resource and tracer type. Unlike its sibling
 * controllers, the callback reports from executeOnResult, firing a status event for each result,
 * while executeOnClosing does nothing. Failures while sending the request are rethrown as
 * DynamicInstrumentationException with the Unknown_Error message.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the controller that interacts with the model 
 * to retrive a list of Labels.
 * It then updates the listeners with the results of the query.
 * 
 * 
 */
public class LabelInstrumentationInfoController extends ADynamicInstrumentationController
{

	public LabelInstrumentationInfoController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName, DynamicInstrumentationCriteria criterion)
	{
		// The criterion supplies the label name that executeQuery sends with the request.
		super(genericServices, manager, agentName, criterion);
	}

	protected void executeQuery() throws DynamicInstrumentationException
	{
		try
		{
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			InstrumentationInfoNotification result = new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
			// The label-name argument selects the overload that returns tracers for that label,
			// rather than the label list that LabelController requests.
			service.getLabelInstrumentationInfo(getAgentName(), getManager().getSessionToken(), result, getCriteria().getLabelName());
		}
		catch (Exception e)
		{
			throw new DynamicInstrumentationException("Failed to get label instrumentation info.", e, new SimpleLocalizableMessage("Unknown_Error"));
		}
	}

	private class ResultCallback extends AInstrumentationInfoNotification
	{
		private boolean fSuccess;
		private String fMessage = Messages.getString("LabelInstrumentationInfoController.FetchLabelInstrumentationFailed");
		@SuppressWarnings("unchecked")
		private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();

		public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException
		{
			if (result.getStatus() == 0)
			{
				@SuppressWarnings("unchecked")
				List<InstrumentationInfo> infos = result.getInstrumentationInfos();
				// Each entry is cast to InstrumentationInfo, and only four fields are copied, so
				// label, group and the state flags stay unset on these criteria.
				for (Object info : infos)
				{
					DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
					criteria.setClassName(((InstrumentationInfo) info).getClassName());
					criteria.setMethodSignature(((InstrumentationInfo) info).getMethodName());
					criteria.setResourceName(((InstrumentationInfo) info).getResourceName());
					criteria.setTracerType(((InstrumentationInfo) info).getTracerType());
					fCriterias.add(criteria);
				}
				fSuccess = true;
				fMessage = Messages.getString("LabelInstrumentationInfoController.FetchLabelInstrumentationSuccess");
			}
			// Fires on every result, including non-zero statuses, which report the failure
			// defaults. Because the list is never cleared, later results report everything
			// gathered so far; for example, parts of 3 and then 2 entries give events carrying 3
			// and then 5 criteria.
			fireStatusEvent(fSuccess, fMessage, fCriterias);

		}

		/**
		 * Empty because reporting already happened in executeOnResult.
		 */
		@Override
		public void executeOnClosing() throws ConnectionException
		{
			
		}
		
	}
}
