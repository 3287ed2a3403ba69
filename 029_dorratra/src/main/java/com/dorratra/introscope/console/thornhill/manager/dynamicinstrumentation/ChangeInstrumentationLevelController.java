/*
 * Fetches the instrumentation groups an agent reports and turns each into a
 * DynamicInstrumentationCriteria. executeQuery sends a getGroups request with a notification
 * wrapping ResultCallback. If anything fails on the way, it closes the connector and throws a
 * DynamicInstrumentationException. The callback maps the result's group infos to criteria, or
 * picks a failure message by status. executeOnClosing then fires one status event with whatever
 * the last result left behind.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.imagebroker.ImageBroker;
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
 * Returns a list of instrumentation groups for a given agent.
 * 
 */
public class ChangeInstrumentationLevelController extends
		ADynamicInstrumentationController {
	/**
	 * Fetched once in the constructor and set on every criteria built from the agent's groups.
	 */
	private ImageBroker fImageBroker;

	/**
	 * Constructor
	 */
	public ChangeInstrumentationLevelController(IGenericServices genericServices, 
			DynamicInstrumentationManager manager, AgentName agentName,
			DynamicInstrumentationCriteria criteria) {
		super(genericServices, manager, agentName, criteria);
		fImageBroker = genericServices.IGenericServices_getImageBroker();
	}

	protected void executeQuery() throws DynamicInstrumentationException {

		// Null until the notification exists, so the catch only closes a connector that was
		// actually created.
		CallbackCloseConnector close = null;

		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();

			GroupInstrumentationInfoNotification notification = new GroupInstrumentationInfoNotification(
					getManager().getPostOffice(), new ResultCallback());
			close = new CallbackCloseConnector(notification);
			service.getGroups(getAgentName(), getManager().getSessionToken(),
					notification);

		} catch (Exception e) {
			// Close failures are only logged; the original exception is what gets wrapped and
			// thrown.
			if (close != null) {
				try {
					close.close();
				} catch (Exception exception) {
					getGenericServices()
							.IGenericServices_getModuleFeedback()
							.warn(
									Messages
											.getString("ChangeInstrumentationLevelController.CallbackFailureMessage")
											+ exception.getMessage());
					getGenericServices()
							.IGenericServices_getModuleFeedback()
							.debug(
									Messages
											.getString("ChangeInstrumentationLevelController.CallbackFailureMessage"),
									exception);
				}
			}

			throw new DynamicInstrumentationException(Messages
					.getString("ChangeInstrumentationLevelController.GetTracerGroupsFailed"), e,
					new SimpleLocalizableMessage(
							Messages
									.getString("ChangeInstrumentationLevelController.GetTracerGroupsFailedExceptionMessage")));
		}
	}

	// Result callback for the GroupInstrumentationInfo service:
	private class ResultCallback extends
			AGroupInstrumentationInfoNotification {
		/**
		 * Overwritten by each executeOnResult call, so if several results arrive only the last one
		 * is reported.
		 */
		private boolean fSucceded = false;
		private String fMessage = Messages
				.getString("ChangeInstrumentationLevelController.GetTracerGroupsFailedStatusMessage"); // default
																	// failure,
																	// overwritten
																	// on
																	// success.
		private List<DynamicInstrumentationCriteria> fCriterias = null;

		public void executeOnResult(GroupInstrumentationInfoResult result)
				throws ConnectionException {
			// Non-error results are checked first, so the status code is only inspected when
			// isError is true.
			if (!result.isError()) {
				List<GroupInstrumentationInfo> resultList = result
						.getInstrumentationInfos();
				fCriterias = new ArrayList<DynamicInstrumentationCriteria>();
				// Copies the active, toggle, static-active, temporary and permanent flags of each
				// group, keeping the agent's order.
				for (int index = 0; index < resultList.size(); index++) {
					DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
					criteria.setImageBroker(fImageBroker);
					criteria.setGroupName(resultList.get(index).getGroupName());
					criteria.setActiveGroup(resultList.get(index).isActive());
					criteria.setToggledGroup(resultList.get(index).canBeToggled());
					criteria.setStaticActiveGroup(resultList.get(index).isStaticActive());
					criteria.setTemporary(resultList.get(index).isTemporary());
					criteria.setPermanent(resultList.get(index).isPermanent());
					fCriterias.add(criteria);
				}
				// An empty group list counts as failure and fCriterias is reset to null, so
				// listeners get null rather than an empty list in every failure case.
				if (!fCriterias.isEmpty()) {
					fSucceded = true;
					fMessage = Messages
					.getString("ChangeInstrumentationLevelController.GetTracerGroupsSucceeded");
				} else {
					fSucceded = false;
					fMessage = Messages
					.getString("ChangeInstrumentationLevelController.NoTracerGroupsStatusMessage");
					fCriterias = null;
				}
			} else if (result.getStatus() == 109) { // GONE
																  // -
																  // Agent
																  // closed
																  // the
																  // connection
				fSucceded = false;
				fMessage = MessageFormat
						.format(
								Messages
										.getString("ChangeInstrumentationLevelController.ConnectionLostMessage"),
								getAgentName().getAgentName());
				fCriterias = null;
			} else if (result.getStatus() == 115) { // BUSY
																		  // -
																		  // Agent
																		  // is
																		  // handling
																		  // an
																		  // overlapping
																		  // request
				fSucceded = false;
				// The agent name is filled into the localized pattern, as in the connection-loss
				// branch.
				fMessage = MessageFormat.format(Messages
						.getString("ChangeInstrumentationLevelController.AgentBusy"), getAgentName()
						.getAgentName());
				fCriterias = null;
			} else { // unknown error
				// Other error statuses keep the default failure message set when the callback was
				// created.
				fSucceded = false;
				fCriterias = null;
				// leave the message set to the failed default message
			}
		}

		/**
		 * If no result ever arrived, this reports the default failure message with null criteria.
		 */
		public void executeOnClosing() throws ConnectionException {
			fireStatusEvent(fSucceded, fMessage, fCriterias);
		}
	}
}
