/*
 * The server's stand-in: the server's (not in this repo) dynamic instrumentation proxy, through which the console
 * has a connected agent trace more methods (IAgentDynamicInstrumentationProxyServiceWithCallbacks). It is no part of
 * the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotificationConnector;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationCriteria;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationCriteria;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Passes the console's requests (answered through {@link PartialService}) to the IAgentDynamicInstrumentationServiceWithCallbacks
 * that the agent's AgentDynamicInstrumentationBean registers under its name host|process|agent, with a notification
 * of its own whose results it hands on to the console's. Temporary instrumentation lasts as long as the console's
 * closing notification stays open and the criteria's duration: then the stand-in closes the callback that the agent
 * gave with its result, and the agent takes the instrumentation back.
 */
final class AgentInstrumentationProxyService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final PrintStream fOut;
	/** ends temporary instrumentation once its duration is over **/
	private final ScheduledExecutorService fTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Temporary Instrumentation");
		thread.setDaemon(true);
		return thread;
	});

	AgentInstrumentationProxyService(PostOffice po, SessionManagerService sessions, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fOut = out;
	}

	Callback getMethodCalls(AgentName agent, SessionToken session, MethodCallsNotification notification, String methodPattern,
			String classPattern) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "method calls of " + classPattern + "." + methodPattern).getMethodCalls(
				(MethodCallsNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern);
	}

	/**
	 * The agent's tracer groups and whether each is on (the console's Change Dynamic Instrumentation).
	 */
	Callback getGroups(AgentName agent, SessionToken session, GroupInstrumentationInfoNotification notification)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "tracer groups").getGroups(
				(GroupInstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay));
	}

	/**
	 * Turns the named tracer groups on or off.
	 */
	Callback setGroupEnabledStatus(AgentName agent, SessionToken session, GroupInstrumentationInfoNotification notification,
			Map groups) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "tracer groups " + groups).setGroupEnabledStatus(
				(GroupInstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), groups);
	}

	/**
	 * Makes the tracer groups' changed states permanent (the console's Make Instrumentation Level Permanent).
	 */
	Callback saveGroups(AgentName agent, SessionToken session, GroupInstrumentationInfoNotification notification)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "tracer groups made permanent").saveGroups(
				(GroupInstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay));
	}

	/**
	 * The labels of the agent's dynamic instrumentation (the console's Export and Remove Dynamic Instrumentation).
	 */
	Callback getLabelInstrumentationInfo(AgentName agent, SessionToken session, InstrumentationInfoNotification notification)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "instrumentation labels").getLabelInstrumentationInfo(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay));
	}

	/**
	 * The instrumentation of one label (the export dialog shows it for the label chosen).
	 */
	Callback getLabelInstrumentationInfo(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String label) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "instrumentation of label " + label).getLabelInstrumentationInfo(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), label);
	}

	/**
	 * The directives of all the agent's dynamic instrumentation, for the console to write into a file.
	 */
	Callback exportInstrumentation(AgentName agent, SessionToken session, DynamicDirectivesNotification notification)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "export").exportInstrumentation(
				(DynamicDirectivesNotification) notification.getCloneInstance(fPostOffice, relay));
	}

	/**
	 * The directives of the labelled instrumentation, for the console to write into a file.
	 */
	Callback exportInstrumentation(AgentName agent, SessionToken session, DynamicDirectivesNotification notification,
			List labels) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "export of " + labels).exportInstrumentation(
				(DynamicDirectivesNotification) notification.getCloneInstance(fPostOffice, relay), labels);
	}

	/**
	 * Takes the labelled instrumentation away.
	 */
	Callback removeInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			List labels) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "removal of " + labels).removeInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), labels);
	}

	/**
	 * The tracer types that the agent offers for the method (the make-permanent dialog's choice).
	 */
	Callback getAvailableTracerTypes(AgentName agent, SessionToken session, DynamicInstrumentationNotification notification,
			String methodPattern, String classPattern) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "tracer types of " + classPattern + "." + methodPattern).getAvailableTracerTypes(
				(DynamicInstrumentationNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern);
	}

	/**
	 * The methods of the class (the make-permanent dialog's choice).
	 */
	Callback getMethods(AgentName agent, SessionToken session, DynamicInstrumentationNotification notification, String classPattern)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "methods of " + classPattern).getMethods(
				(DynamicInstrumentationNotification) notification.getCloneInstance(fPostOffice, relay), classPattern);
	}

	/**
	 * The instrumentation of the method (the console's instrumentation info).
	 */
	Callback getInstrumentationInfo(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String methodPattern, String classPattern) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "instrumentation of " + classPattern + "." + methodPattern).getInstrumentationInfo(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern);
	}

	/**
	 * Instruments the method for good (the console makes a temporary instrumentation permanent).
	 */
	Callback addPermanentInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "permanent instrumentation of " + classPattern + "." + methodPattern).addPermanentInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern,
				resourceName, tracerType, groupName, labelName);
	}

	/**
	 * Instruments the method for good where the calling method calls it.
	 */
	Callback addPermanentInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, String resourceName,
			String tracerType, String groupName, String labelName) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "permanent instrumentation of " + classPattern + "." + methodPattern).addPermanentInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), callingMethodPattern,
				callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName, labelName);
	}

	/**
	 * Takes the method's instrumentation away.
	 */
	Callback removeInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String methodPattern, String classPattern, String resourceName, String tracerType, String groupName)
			throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, null, 0);
		return agent(agent, "removal of " + classPattern + "." + methodPattern).removeInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern,
				resourceName, tracerType, groupName);
	}

	/**
	 * Instruments the methods that the method calls, for the criteria's time.
	 */
	Callback addTemporaryInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String methodPattern, String classPattern, String resourceName, ITemporaryInstrumentationCriteria criteria,
			Callback closing) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, closing, criteria);
		return agent(agent, "temporary instrumentation of the calls of " + classPattern + "." + methodPattern).addTemporaryInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), methodPattern, classPattern, resourceName);
	}

	/**
	 * Instruments the method where the calling method calls it, for the criteria's time.
	 */
	Callback addTemporaryInstrumentation(AgentName agent, SessionToken session, InstrumentationInfoNotification notification,
			String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern,
			String resourceName, String tracerType, String groupName, ITemporaryInstrumentationCriteria criteria,
			Callback closing) throws ConnectionException, IllegalSessionException {
		Relay relay = relay(session, notification, closing, criteria);
		return agent(agent, "temporary instrumentation of " + classPattern + "." + methodPattern).addTemporaryInstrumentation(
				(InstrumentationInfoNotification) notification.getCloneInstance(fPostOffice, relay), callingMethodPattern,
				callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName);
	}

	private Relay relay(SessionToken session, BaseDINotification notification, Callback closing,
			ITemporaryInstrumentationCriteria criteria) throws ConnectionException, IllegalSessionException {
		return relay(session, notification, closing,
				criteria instanceof TemporaryInstrumentationCriteria ? ((TemporaryInstrumentationCriteria) criteria).getDuration() : 0);
	}

	private Relay relay(SessionToken session, BaseDINotification notification, Callback closing, long duration)
			throws ConnectionException, IllegalSessionException {
		fSessions.getSession(session);
		Relay relay;
		try {
			relay = new Relay(new DynamicInstrumentationNotificationConnector(fPostOffice, notification, null));
			if (closing != null) {
				// the console closes it when its trace session ends
				new CallbackConnector<ITemporaryInstrumentationNotification>(fPostOffice,
						(TemporaryInstrumentationNotification) closing, ITemporaryInstrumentationNotification.class,
						connector -> relay.end());
			}
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		if (duration > 0) {
			fTimer.schedule(relay::end, duration, TimeUnit.MILLISECONDS);
		}
		return relay;
	}

	private IAgentDynamicInstrumentationServiceWithCallbacks agent(AgentName agent, String request) throws ConnectionException {
		String fullAgentName = AgentDataStore.getFullAgentName(agent.getHost(), agent.getProcess(), agent.getAgentName());
		fOut.println("Agent " + fullAgentName + ": " + request);
		try {
			return MessageServiceFactory.getService(fPostOffice, IAgentDynamicInstrumentationServiceWithCallbacks.class, fullAgentName);
		} catch (ServiceException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Hands the agent's results on to the console's notification; keeps the callbacks of the agent's temporary
	 * instrumentation and closes them at its end.
	 */
	private final class Relay implements IInstrumentationInfoNotification, IMethodCallsNotification, IGroupInstrumentationInfoNotification,
			IDynamicDirectivesNotification, IDynamicInstrumentationNotification {
		private final CallbackConnector<?> fConsole;
		private final List<Callback> fAgentCallbacks = new CopyOnWriteArrayList<Callback>();
		private volatile boolean fEnded;

		private Relay(CallbackConnector<?> console) {
			fConsole = console;
		}

		public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException {
			fOut.println("The agent's answer: status " + result.getStatus() + (result.isError() ? " " + result.getErrorStatus() : ""));
			if (result.getCallback() != null) {
				fAgentCallbacks.add(result.getCallback());
				if (fEnded) {
					end();
				}
			}
			((IBaseDINotification) fConsole.getInterface()).executeOnResult(result);
		}

		public void closing() {
			fConsole.close();
		}

		private void end() {
			fEnded = true;
			for (Callback callback : fAgentCallbacks) {
				fAgentCallbacks.remove(callback);
				try {
					new CallbackConnector<ICallback>(fPostOffice, callback, ICallback.class).close();
				} catch (EndpointNotFoundException e) {
					// the agent went away, and its instrumentation with it
				}
			}
		}
	}
}
