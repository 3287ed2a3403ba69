/*
 * Sends the enabled or disabled state of a batch of instrumentation groups to an agent and reports
 * the agent's answers as one status event. executeQuery turns the group criteria list into a
 * name-to-flag map and hands it to the proxy service along with a notification wrapping
 * ResultCallback. If anything fails on the way, it closes the callback connector and throws a
 * DynamicInstrumentationException. ResultCallback collects a reply per group and records the
 * groups the agent flags as errors. On closing it fires one event through fireStatusEvent with a
 * success flag, a message and the failed criteria, if any. On connection loss the callback reads
 * the outer fGroupsList again to work out which groups never got a reply.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * @see ADynamicInstrumentationController
 * control class for the actual enabling/disabling the groups updation
 *     
 */
public class ApplyUpdatedGroupsInstrumentationLevelController extends
		ADynamicInstrumentationController {
	/**
	 * Criteria of the groups to update, as passed to the constructor; may be null, in which case
	 * both map builders return empty maps and an empty map is sent.
	 */
	private List<DynamicInstrumentationCriteria> fGroupsList;

	/**
	 * Constructor
	 * @param genericServices
	 * @param manager
	 * @param agentName
	 * @param criteria
	 * @param groupsList : list of group criterias
	 */
	public ApplyUpdatedGroupsInstrumentationLevelController(
			IGenericServices genericServices, DynamicInstrumentationManager manager,
			AgentName agentName, DynamicInstrumentationCriteria criteria, List<DynamicInstrumentationCriteria> groupsList) {
		super(genericServices, manager, agentName, criteria);
		this.fGroupsList = groupsList;
	}

	/**
	 * Sends the enabled status of the updated groups to the agent.
	 */
	protected void executeQuery() throws DynamicInstrumentationException {
		// Declared outside the try so the catch can close the notification's connector when the
		// failure came after it was created; it stays null when getService or the notification
		// constructor throws.
		CallbackCloseConnector close = null;
		try {
			IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
			GroupInstrumentationInfoNotification notification = new GroupInstrumentationInfoNotification(
					getManager().getPostOffice(), new ResultCallback());
			close = new CallbackCloseConnector(notification);

			// Built after the connector exists, so a failure here still leads to the connector
			// being closed in the catch.
			HashMap<String, Boolean> groupsMap = getGroupsInfoFromList();
			// Results are not returned from this call; they are delivered to ResultCallback
			// through the notification.
			service.setGroupEnabledStatus(getAgentName(),
					getManager().getSessionToken(), notification, groupsMap);
		} catch (Exception e) {
			// Closing is best effort: its own failure is only logged as a warning and a debug
			// trace, so the original exception still reaches the caller below.
			if (close != null) {
				try {
					close.close();
				} catch (Exception exception) {
					getGenericServices().IGenericServices_getModuleFeedback().warn(
							Messages
									.getString("ApplyUpdatedGroupsInstrumentationController.CallbackFailureMessage")
									+ exception.getMessage());
					getGenericServices().IGenericServices_getModuleFeedback().debug(
							Messages
									.getString("ApplyUpdatedGroupsInstrumentationController.CallbackFailureMessage"),
							exception);
				}
			}
			// Wraps the original exception with a localized message; for failures before or during
			// the send the caller gets this exception instead of a status event.
			throw new DynamicInstrumentationException(
					Messages
							.getString("ApplyUpdatedGroupsInstrumentationController.SetGroupEnableFailedMessage"),
					e,
					new SimpleLocalizableMessage(
							Messages
									.getString("ApplyUpdatedGroupsInstrumentationController.SetGroupEnabledStatusExceptionMessage")));
		}
	}

	/**
	 * create HashMap of Groups' name and its enabled status.
	 * @return HashMap<String, Boolean>
	 * 	handy for callback.
	 */
	private HashMap<String, Boolean> getGroupsInfoFromList() {
		// Keyed by group name, so two criteria with the same name collapse into one entry and the
		// later one's active flag wins; e.g. [A:true, A:false] sends {A=false}.
		HashMap<String, Boolean> grpMap = new HashMap<String, Boolean>();
		for (int index = 0; fGroupsList != null && index < fGroupsList.size(); index++) {
			grpMap.put(fGroupsList.get(index).getGroupName(), fGroupsList.get(
					index).isActiveGroup());
		}
		return grpMap;
	}

	/**
	 * create HashMap of Groups' name and its about to be updated  DynamicInstrumentationCriteria.
	 * @return HashMap<String, DynamicInstrumentationCriteria>
	 * 	Easy accessible map.
	 */
	private HashMap<String, DynamicInstrumentationCriteria> getUpdatedGroupsMap() {
		// Same keying as getGroupsInfoFromList, built fresh on each call so getFailedGroupsList
		// can remove entries without touching fGroupsList.
		HashMap<String, DynamicInstrumentationCriteria> dynHashMap = new HashMap<String, DynamicInstrumentationCriteria>();
		for (int index = 0; fGroupsList != null && index < fGroupsList.size(); index++) {
			dynHashMap.put(fGroupsList.get(index).getGroupName(),
							fGroupsList.get(index));
		}
		return dynHashMap;
	}

	/**
	 * This is the return mechanism from Agent on list of groups enabled or
	 * disabled status.
	 * 
	 */
	private class ResultCallback extends
			AGroupInstrumentationInfoNotification {

		/**
		 * fSucceded and fMessage stay false and null until the last result or a status-109 result
		 * arrives.
		 */
		private boolean fSucceded = false;
		private String fMessage = null;
		/**
		 * Failed criteria passed to the status event; stays null when every group succeeded.
		 */
		private List<DynamicInstrumentationCriteria> fCriterias = null;
		/**
		 * Groups the agent flagged as errors, collected across results until the last one.
		 */
		private List<DynamicInstrumentationCriteria> fFailedGroupsCriterias = new ArrayList<DynamicInstrumentationCriteria>();
		/**
		 * Every group that got any reply, used on connection loss to find the groups that got
		 * none.
		 */
		private List<DynamicInstrumentationCriteria> fReturnedGroupsCriterias = new ArrayList<DynamicInstrumentationCriteria>();

		/* (non-Javadoc)
		 * @see com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AGroupInstrumentationInfoNotification#executeOnResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult)
		 */
		public void executeOnResult(GroupInstrumentationInfoResult result)
				throws ConnectionException {
			
			// Any status other than 109 is handled as a per-group reply; each result is read as
			// carrying one group, taken from the first info entry only.
			if (result.getStatus() != 109) {
				// Only the group name is set, so the criteria reported back are name holders, not
				// the criteria that were sent.
				DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
				List<GroupInstrumentationInfo> grpInfoResult = result
						.getInstrumentationInfos();
				criteria.setGroupName(grpInfoResult.get(0).getGroupName());// single updation
				fReturnedGroupsCriterias.add(criteria);
				if (result.isError()) {
					fFailedGroupsCriterias.add(criteria);
				}
				// Success or failure is decided only on the last result; earlier results just
				// accumulate. E.g. groups A and B with B erroring: after the last result fSucceded
				// is false and fCriterias is [B].
				if (result.isLastResult() && fFailedGroupsCriterias.size() == 0) {
					fSucceded = true;
					fMessage = Messages
							.getString("ApplyUpdatedGroupsInstrumentationController.SetGroupEnableSucceededMessage");
				} else if (result.isLastResult()) {
					fSucceded = false;
					fMessage = MessageFormat.format(
							Messages
									.getString("ApplyUpdatedGroupsInstrumentationController.GroupUpdateFailureMessage"),
							getAgentName().getAgentName());
					fCriterias = fFailedGroupsCriterias;
				}
			} else { // GONE ... this will be sent upon abrupt connection loss
				// Here the failed list is the set of groups that never replied: if A, B and C were
				// sent and only A replied, fCriterias holds B and C, in HashMap order rather than
				// fGroupsList order.
				fSucceded = false;
				fMessage = MessageFormat
						.format(
								Messages
										.getString("ApplyUpdatedGroupsInstrumentationController.AbruptConnectionClose"),
								getAgentName().getAgentName());
				fCriterias = getFailedGroupsList();
			}
		}

		/* (non-Javadoc)
		 * @see com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AGroupInstrumentationInfoNotification#executeOnClosing()
		 */
		public void executeOnClosing() throws ConnectionException {
			// A null message means neither a last result nor a status-109 result arrived, so the
			// close is reported with the abrupt-close message, fSucceded false and fCriterias
			// null.
			if (fMessage == null) {
				fMessage = MessageFormat
						.format(
								Messages
										.getString("ApplyUpdatedGroupsInstrumentationController.AbruptConnectionClose"),
								getAgentName().getAgentName());
			}
			// The working lists are dropped before firing; fCriterias keeps its own reference to
			// the failed list if it was set.
			fFailedGroupsCriterias = null;
			fReturnedGroupsCriterias = null;
			fireStatusEvent(fSucceded, fMessage, fCriterias);
		}
		
		/**
		 * This method is relevant to get list of failed group criterias of abrupted connection.
		 * @return List<DynamicInstrumentationCriteria>
		 * 	returns List of  failed groups' DynamicInstrumentationCriteria.
		 */
		private List<DynamicInstrumentationCriteria> getFailedGroupsList() {
			// Starts from every requested group and removes each one that replied; the groups left
			// are those with no answer.
			HashMap<String, DynamicInstrumentationCriteria> dynHashMap = getUpdatedGroupsMap();
			List<DynamicInstrumentationCriteria> resultList = new ArrayList<DynamicInstrumentationCriteria>();
			String groupName = null;
			for (int index = 0; index < fReturnedGroupsCriterias.size(); index++) {
				groupName = fReturnedGroupsCriterias.get(index).getGroupName();
				dynHashMap.remove(groupName);
			}

			Iterator<DynamicInstrumentationCriteria> i = dynHashMap.values()
					.iterator();
			while (i.hasNext()) {
				resultList.add(i.next());
			}
			return resultList;
		}

	}

}
