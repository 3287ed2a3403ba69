/*
 * The server's stand-in: the alerts of the server (not in this repo), which it evaluates on the agents' data, and the
 * alert actions it runs when an alert triggers. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.extensions.shared.alertactions.KConsoleNotificationActionConstants;
import com.dorratra.introscope.server.enterprise.entity.alertaction.AServerAlertActionFactory;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.alert.AlertMessage;
import com.dorratra.introscope.spec.server.beans.alert.AlertMessageNotification;
import com.dorratra.introscope.spec.server.beans.alert.IAlertMessageNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ISimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESESimpleAlertID;
import com.dorratra.introscope.spec.server.id.ESESummaryAlertID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Evaluates each simple alert kept by the alert service on every timeslice an agent sends: each metric of the alert's
 * metric grouping in the timeslice is compared with the alert's danger and caution values (a value with no data points
 * is left out); the alert's status is the worst of its metrics' ("if any") or the best ("if all"). When the status is
 * caution or danger and is worse than the last one (each time, in the trigger mode "each period"), the alert triggers
 * and the active alert actions of that status run: the console notification action tells the consoles that listen
 * (addAlertMessageListener), an action whose key has a server alert action factory is made by the factory and run;
 * others are only printed. The alert's periods (n of m) and action delays are not applied.
 * <p>
 * The server alert action factories are loaded as the server loads its extensions' factories: by class name, with
 * their public no-argument constructor, each for its action key, from the setting <code>standin.alertActionFactories</code>
 * (<code>key=class,key=class...</code>).
 * <p>
 * It also answers testAlertActionImmediately of IAlertActionService: the action runs once for a test alert.
 */
final class AlertService {

	public static final String kAlertActionFactoriesProperty = "standin.alertActionFactories";

	/**
	 * Makes the alerts' constructs, in the super domain: a simple alert's ID or a summary alert's, by its descriptor.
	 */
	static final ConstructStateService.ConstructFactory kAlertConstructs = (serialNumber, descriptor) -> ConstructStateService.inSuperDomain(
			((AESEAlertDescriptor) descriptor).isSimpleAlert() ? new ESESimpleAlertID(serialNumber) : new ESESummaryAlertID(serialNumber),
			descriptor);

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final PrintStream fOut;
	private final IModuleFeedbackChannel fActionFeedback = new SystemOutFeedbackChannel("Server stand-in alert actions", SeverityLevel.INFO);
	private final IStringLocalizer fLocalizer;
	private final Map<String, AServerAlertActionFactory> fFactories = new HashMap<String, AServerAlertActionFactory>();
	private final List<CallbackConnector<IAlertMessageNotification>> fListeners = new ArrayList<CallbackConnector<IAlertMessageNotification>>();
	private final Map<AESEConstructID, Integer> fStatuses = new HashMap<AESEConstructID, Integer>();
	private final ExecutorService fEvaluation = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Alerts");
		thread.setDaemon(true);
		return thread;
	});
	private ConstructStateService fAlerts;
	private ConstructStateService fGroupings;
	private ConstructStateService fActions;

	AlertService(PostOffice po, SessionManagerService sessions, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fOut = out;
		fLocalizer = new MultipleResourceBundleStringLocalizer(fActionFeedback, AlertService.class.getClassLoader(),
				new String[] { "com.dorratra.standin.server.alertactions" });
		String factories = System.getProperty(kAlertActionFactoriesProperty, "");
		for (String factory : factories.split(",")) {
			int equals = factory.indexOf('=');
			if (equals > 0) {
				try {
					fFactories.put(factory.substring(0, equals).trim(), (AServerAlertActionFactory) Class.forName(
							factory.substring(equals + 1).trim()).getConstructor().newInstance());
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalArgumentException("The server alert action factory " + factory + " can't be loaded", e);
				}
			}
		}
	}

	/**
	 * Evaluates the alerts on each timeslice the store receives from now on.
	 *
	 * @param alerts the alerts kept
	 * @param groupings the metric groupings kept
	 * @param actions the alert actions kept
	 */
	void evaluate(AgentDataStore store, ConstructStateService alerts, ConstructStateService groupings, ConstructStateService actions) {
		fAlerts = alerts;
		fGroupings = groupings;
		fActions = actions;
		store.addTimesliceListener((agent, bindings) -> fEvaluation.execute(() -> evaluate(agent, bindings)));
	}

	// IAlertService's own methods

	public void addAlertMessageListener(SessionToken sessionToken, AlertMessageNotification handler)
			throws ConnectionException, IllegalSessionException {
		fSessions.getSession(sessionToken);
		CallbackConnector<IAlertMessageNotification> listener;
		try {
			listener = new CallbackConnector<IAlertMessageNotification>(fPostOffice, handler, IAlertMessageNotification.class);
		} catch (com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		synchronized (fListeners) {
			fListeners.add(listener);
		}
	}

	// IAlertActionService's own methods

	public void testAlertActionImmediately(SessionToken token, ESEAlertActionID alertActionID)
			throws ConnectionException, ConstructNotFoundException, IllegalSessionException {
		fSessions.getSession(token);
		for (IConstruct action : fActions.getConstructs()) {
			if (action.getConstructID().equals(alertActionID)) {
				run((AAlertActionDescriptor) action.getESEDescriptor(), TriggeredAlert.test(), true);
				return;
			}
		}
		throw new ConstructNotFoundException();
	}

	private void evaluate(String agent, AgentMetricData[] bindings) {
		AgentName agentName;
		try {
			agentName = AgentName.getAgentName(AgentService.kSuperDomain + "|" + agent);
		} catch (BadlyFormedNameException e) {
			return;
		}
		Map<AESEConstructID, IConstruct> groupings = new LinkedHashMap<AESEConstructID, IConstruct>();
		for (IConstruct grouping : fGroupings.getConstructs()) {
			groupings.put(grouping.getConstructID(), grouping);
		}
		for (IConstruct construct : fAlerts.getConstructs()) {
			AESEAlertDescriptor descriptor = (AESEAlertDescriptor) construct.getESEDescriptor();
			if (!descriptor.isSimpleAlert() || !descriptor.isIndividuallyActive()) {
				continue;
			}
			ESESimpleAlertDescriptor alert = (ESESimpleAlertDescriptor) descriptor;
			IConstruct grouping = groupings.get(alert.getMetricGroupingID());
			if (grouping == null) {
				continue;
			}
			List<TriggeredAlert.Component> components = components(alert,
					((ESEMetricGroupingDescriptor) grouping.getESEDescriptor()).getMetricSpecifier()::matchesMetric, agentName, bindings);
			if (components.isEmpty()) {
				continue;
			}
			int status = status(alert, components);
			Integer previous = fStatuses.put(construct.getConstructID(), status);
			int previousStatus = previous == null ? AESEAlertDescriptor.kAlertStatusOK : previous;
			fOut.println("Alert " + alert.getName() + ": " + AESEAlertDescriptor.getStringFromStatus(status));
			if (status >= AESEAlertDescriptor.kAlertStatusCaution && (status > previousStatus
					|| alert.getAlertTriggerMode() == AESEAlertDescriptor.kAlertTriggerModeEachPeriod)) {
				TriggeredAlert triggered = new TriggeredAlert((AESEAlertID) construct.getConstructID(), alert, status,
						previousStatus, components.toArray(new TriggeredAlert.Component[components.size()]));
				fOut.println("Alert triggered: " + triggered.getShortAlertMessage());
				ESEAlertActionID[] actionIDs = status == AESEAlertDescriptor.kAlertStatusDanger ? alert.getDangerAlertActions()
						: alert.getCautionAlertActions();
				for (IConstruct action : fActions.getConstructs()) {
					if (actionIDs != null && java.util.Arrays.asList(actionIDs).contains(action.getConstructID())
							&& ((AAlertActionDescriptor) action.getESEDescriptor()).isIndividuallyActive()) {
						run((AAlertActionDescriptor) action.getESEDescriptor(), triggered, false);
					}
				}
			}
		}
	}

	/**
	 * @return the alert's components in an agent's timeslice: the metrics the specifier matches that have data, each
	 * with its status
	 */
	static List<TriggeredAlert.Component> components(ISimpleAlertDescriptor alert, Predicate<Metric> metrics, AgentName agent,
			AgentMetricData[] bindings) {
		List<TriggeredAlert.Component> components = new ArrayList<TriggeredAlert.Component>();
		for (AgentMetricData binding : bindings) {
			if (binding.getDataValue().hasDataPoints() && metrics.test(Metric.getMetric(agent, binding.getAgentMetric()))) {
				components.add(new TriggeredAlert.Component(agent, binding, status(alert, binding.getDataValue().getValueAsDouble(0))));
			}
		}
		return components;
	}

	/**
	 * @return the alert's status: the worst of its components' ("if any") or the best ("if all"), of one at least
	 */
	static int status(ISimpleAlertDescriptor alert, List<TriggeredAlert.Component> components) {
		int status = components.get(0).getCurrentMetricStatus();
		for (TriggeredAlert.Component component : components) {
			status = alert.getCombinationOperatorCookie() == ESESimpleAlertDescriptor.kCombinationOperatorIfAll
					? Math.min(status, component.getCurrentMetricStatus()) : Math.max(status, component.getCurrentMetricStatus());
		}
		return status;
	}

	/**
	 * @return the status of a metric's value, by the alert's comparison with its danger and caution values
	 */
	private static int status(ISimpleAlertDescriptor alert, double value) {
		if (reaches(alert.getComparisonOperatorCookie(), value, alert.getDangerTargetValue())) {
			return AESEAlertDescriptor.kAlertStatusDanger;
		}
		if (reaches(alert.getComparisonOperatorCookie(), value, alert.getCautionTargetValue())) {
			return AESEAlertDescriptor.kAlertStatusCaution;
		}
		return AESEAlertDescriptor.kAlertStatusOK;
	}

	private static boolean reaches(int comparison, double value, Number target) {
		if (target == null) {
			return false;
		}
		switch (comparison) {
		case ESESimpleAlertDescriptor.kComparisonOperatorLessThan:
			return value <= target.doubleValue();
		case ESESimpleAlertDescriptor.kComparisonOperatorGreaterThan:
			return value >= target.doubleValue();
		case ESESimpleAlertDescriptor.kComparisonOperatorEqualTo:
			return value == target.doubleValue();
		default:
			return value != target.doubleValue();
		}
	}

	private void run(AAlertActionDescriptor action, TriggeredAlert triggered, boolean isTest) {
		fOut.println("Alert action " + action.getName() + " (" + action.getActionKey() + ") runs for " + triggered.getAlertName());
		if (KConsoleNotificationActionConstants.kConsoleNotificationActionName.equals(action.getActionKey())) {
			AlertMessage message = new AlertMessage(triggered.getLongAlertMessage(), isTest, triggered.getCurrentAlertStatus(),
					AgentService.kSuperDomain, triggered.getOwningManagementModule(), triggered.getAlertName(), AlertItemType.kAlertItemType);
			List<CallbackConnector<IAlertMessageNotification>> listeners;
			synchronized (fListeners) {
				for (Iterator<CallbackConnector<IAlertMessageNotification>> open = fListeners.iterator(); open.hasNext();) {
					if (open.next().isClosed()) {
						open.remove();
					}
				}
				listeners = new ArrayList<CallbackConnector<IAlertMessageNotification>>(fListeners);
			}
			for (CallbackConnector<IAlertMessageNotification> listener : listeners) {
				try {
					listener.getInterface().noticeAlertMessage(message);
				} catch (ConnectionException e) {
					listener.close();
				}
			}
			return;
		}
		AServerAlertActionFactory factory = fFactories.get(action.getActionKey());
		if (factory == null) {
			fOut.println("  the stand-in has no server alert action of the key " + action.getActionKey());
			return;
		}
		try {
			factory.createAlertAction(new TrackedAlertAction(action, fActionFeedback, fLocalizer)).executeAction(triggered);
		} catch (RuntimeException e) {
			fActionFeedback.error("Alert action " + action.getName() + " failed", e);
		}
	}
}
