/*
 * Asks the agent dynamic instrumentation proxy for the tracers that match the criteria's class
 * name and method signature. Each returned entry becomes one DynamicInstrumentationCriteria for
 * the status listeners. executeQuery wraps an inner ResultCallback in a notification tied to the
 * manager's post office, then hands it to the service with the agent name and session token, so
 * the reply arrives later through that callback. executeOnResult gathers criteria and switches the
 * outcome to success only for status zero. executeOnClosing then fires one status event with
 * whatever was gathered, so a missing or failed result reports the failure message and an empty
 * list.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.ConditionalInstrumentationInfo;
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
 * This is the controller that interacts with the model to retrive a list of
 * tracer info based upon the criterion passed to it from the UI. It then
 * updates the listeners with the results of the query.
 * 
 * 
 */
public class GetInstrumentationInfoController extends ADynamicInstrumentationController
{
	/**
	 * Set on every criteria the callback builds; it is fetched once here so executeOnResult does
	 * not need the generic services.
	 */
	private ImageBroker fImageBroker;
	
	/**
	 * Creates a GetInstrumentationInfoController
	 * 
	 * @param criterion
	 *            the criteria to look for
	 */
	public GetInstrumentationInfoController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName, DynamicInstrumentationCriteria criterion)
	{
		super(genericServices, manager, agentName, criterion);
		//Initialize the image broker from generic services
		fImageBroker = genericServices.IGenericServices_getImageBroker();
	}

	/**
	 * Any failure while sending the request, including a failure to obtain the service, is
	 * rethrown as DynamicInstrumentationException with the Unknown_Error message; no status event
	 * is fired from here, so the caller has to handle the exception.
	 */
	protected void executeQuery() throws DynamicInstrumentationException
	{
		try
		{
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			InstrumentationInfoNotification result = new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
			// The method signature is passed before the class name in this call.
			service.getInstrumentationInfo(getAgentName(), getManager().getSessionToken(), result, getCriteria().getMethodSignature(), getCriteria().getClassName());
		}
		catch (Exception e)
		{
			throw new DynamicInstrumentationException("Failed to get instrumentation info.", e, new SimpleLocalizableMessage("Unknown_Error"));
		}
	}

	/**
	 * Holds the state of one request: it starts as a failure with an empty list and changes only
	 * when a status-zero result arrives.
	 */
	private class ResultCallback extends AInstrumentationInfoNotification
	{
		private boolean fSuccess;
		private String fMessage = Messages.getString("GetInstrumentationInfoController.FetchInstrumentationFailed");
		private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();

		public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException
		{
			// Only status zero is handled; any other status leaves the failure defaults for
			// executeOnClosing to report.
			if (result.getStatus() == 0)
			{
				List<InstrumentationInfo> intrumentationInfos = result.getInstrumentationInfos();

				for (InstrumentationInfo info : intrumentationInfos)
				{
					DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();

					criteria.setClassName(info.getClassName());
					// The entry's method name is stored in the criteria's method-signature field.
					criteria.setMethodSignature(info.getMethodName());
					criteria.setResourceName(info.getResourceName());
					criteria.setTracerType(info.getTracerType());
					criteria.setGroupName(info.getGroupName());
					criteria.setLabelName(info.getLabelName());
					criteria.setPermanent(info.isPermanent());
					criteria.setTemporary(info.isTemporary());
					criteria.setInherited(info.isInherited());
					criteria.setRemovable(info.canBeRemoved());
					criteria.setActive(info.isActive());
					criteria.setImageBroker(fImageBroker);

					// Conditional entries also carry the calling class and method, which plain
					// entries leave unset on the criteria.
					if (info instanceof ConditionalInstrumentationInfo)
					{
						criteria.setCallingClassName(((ConditionalInstrumentationInfo) info).getCallingClassName());
						criteria.setCallingMethodSignature(((ConditionalInstrumentationInfo) info).getCallingMethodName());
					}

					fCriterias.add(criteria);
				}

				// If executeOnResult runs more than once, criteria from each call are appended to
				// the same list.
				fSuccess = true;
				fMessage = Messages.getString("GetInstrumentationInfoController.FetchInstrumentationSuccess");
			}

		}

		@Override
		public void executeOnClosing() throws ConnectionException
		{
			// Listeners receive the same list instance the callback filled, not a copy.
			fireStatusEvent(fSuccess, fMessage, fCriterias);
		}

	}

}
