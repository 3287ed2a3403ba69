/*
 * The server's stand-in: the transaction trace service of the server (not in this repo), through which consoles start
 * transaction trace sessions. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceNotification;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceNotification;
import com.dorratra.introscope.spec.server.id.ESETransactionTraceID;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToCreateTransactionTraceSubscriptionException;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToStartTransactionTraceException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A console's trace session (ITransactionTraceService): the session's filter goes to each connected agent that the
 * criteria's agent specifier matches (the agent then sends the transactions that pass it); the traces those agents
 * send that pass the filter go to the console's notification, until the session's duration is over or the console
 * closes its notification; then the agents get the filter taken back. A subscription (such as the live error
 * viewer's) gets the traces that the matching agents send on their own and that pass its filter, such as their error
 * snapshots, while it lasts (a duration under 0: until the console closes it). Each trace handed on gets a "Trace ID", under
 * which the console asks the event manager ({@link EventManagerService}) for it.
 */
final class TransactionTraceService implements ITransactionTraceService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;
	private final AtomicLong fTraceIDs = new AtomicLong();
	private final List<TraceSession> fTraceSessions = new CopyOnWriteArrayList<TraceSession>();
	/** the traces handed to consoles, by the "Trace ID" they got **/
	private final Map<String, TransactionTraceData> fTraces = new ConcurrentHashMap<String, TransactionTraceData>();
	/** delivers the traces away from the store's lock, and ends the sessions **/
	private final ScheduledExecutorService fDelivery = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Transaction Traces");
		thread.setDaemon(true);
		return thread;
	});

	TransactionTraceService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		fOut = out;
		store.addTransactionListener((agent, traces) -> fDelivery.execute(() -> deliver(agent, traces)));
	}

	public ESETransactionTraceID startTransactionTrace(SessionToken session, TransactionTraceCriteria criteria,
			TransactionTraceNotification traceNotification) throws ConnectionException,
			UnableToStartTransactionTraceException, IllegalSessionException,
			UnableToCreateTransactionTraceSubscriptionException {
		fSessions.getSession(session);
		TraceSession traceSession = new TraceSession(criteria, connect(traceNotification));
		for (String agent : fStore.getAgentNames()) {
			AgentName name = agentName(agent);
			if (name != null && criteria.getAgentsSpecifier().matchesAgentName(name)
					&& fStore.updateTransactionTraceFilter(agent, criteria.getTraceFilter(), true)) {
				traceSession.fAgents.add(agent);
			}
		}
		fTraceSessions.add(traceSession);
		fOut.println("Transaction trace session for " + criteria.getDuration() + " ms on " + traceSession.fAgents);
		fDelivery.schedule(() -> end(traceSession), criteria.getDuration(), TimeUnit.MILLISECONDS);
		return new ESETransactionTraceID(fTraceIDs.incrementAndGet());
	}

	public void subscribeToTransactionTrace(SessionToken session, TransactionTraceCriteria criteria,
			TransactionTraceNotification traceNotification) throws ConnectionException,
			UnableToStartTransactionTraceException, IllegalSessionException,
			UnableToCreateTransactionTraceSubscriptionException {
		fSessions.getSession(session);
		TraceSession subscription = new TraceSession(criteria, connect(traceNotification));
		subscription.fSubscription = true;
		fTraceSessions.add(subscription);
		fOut.println("Transaction trace subscription: " + criteria.getTraceFilter());
		if (criteria.getDuration() > 0) {
			fDelivery.schedule(() -> end(subscription), criteria.getDuration(), TimeUnit.MILLISECONDS);
		}
	}

	private CallbackConnector<ITransactionTraceNotification> connect(TransactionTraceNotification traceNotification)
			throws ConnectionException {
		try {
			return new CallbackConnector<ITransactionTraceNotification>(fPostOffice, traceNotification,
					ITransactionTraceNotification.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
	}

	private static AgentName agentName(String fullAgentName) {
		try {
			return AgentService.getAgentName(fullAgentName);
		} catch (BadlyFormedNameException e) {
			return null;
		}
	}

	private void deliver(String fullAgentName, TransactionComponentData[] traces) {
		for (TraceSession traceSession : fTraceSessions) {
			AgentName name = agentName(fullAgentName);
			if (!(traceSession.fSubscription ? name != null && traceSession.fCriteria.getAgentsSpecifier().matchesAgentName(name)
					: traceSession.fAgents.contains(fullAgentName))) {
				continue;
			}
			if (traceSession.fConnector.isClosed()) {
				end(traceSession);
				continue;
			}
			List<TransactionTraceData> passed = new ArrayList<TransactionTraceData>();
			for (TransactionComponentData root : traces) {
				if (traceSession.fCriteria.getTraceFilter().ITransactionTraceFilter_passesFilter(root)) {
					passed.add(keep(fullAgentName, root));
				}
			}
			try {
				if (!passed.isEmpty()) {
					traceSession.fConnector.getInterface().transactionsAdded(passed.toArray(new TransactionTraceData[0]));
				}
			} catch (ConnectionException e) {
				end(traceSession);
			}
		}
	}

	/**
	 * @return the trace, kept under the "Trace ID" it carries (given it here where it has none)
	 */
	private synchronized TransactionTraceData keep(String fullAgentName, TransactionComponentData root) {
		if (root.getParameterValue("Trace ID") == null) {
			root.setParameterValue("Trace ID", String.valueOf(fTraces.size() + 1));
		}
		TransactionTraceData trace = new TransactionTraceData(agentName(fullAgentName), root);
		fTraces.put(trace.getEventID(), trace);
		return trace;
	}

	/**
	 * @return the traces that the agents sent, each kept under the "Trace ID" it carries
	 */
	List<TransactionTraceData> getTraces() {
		List<TransactionTraceData> traces = new ArrayList<TransactionTraceData>();
		for (String agent : fStore.getAgentNames()) {
			for (TransactionComponentData root : fStore.getTransactions(agent)) {
				traces.add(keep(agent, root));
			}
		}
		return traces;
	}

	/**
	 * @return the trace handed to a console under the identifier, or null
	 */
	TransactionTraceData getTrace(String traceID) {
		return fTraces.get(traceID);
	}

	/**
	 * Takes the session's filter back from its agents, but from none where a session that goes on gave it an equal one.
	 */
	private void end(TraceSession traceSession) {
		if (!fTraceSessions.remove(traceSession)) {
			return;
		}
		for (String agent : traceSession.fAgents) {
			if (fTraceSessions.stream().anyMatch(other -> other.fAgents.contains(agent)
					&& other.fCriteria.getTraceFilter().equals(traceSession.fCriteria.getTraceFilter()))) {
				continue;
			}
			try {
				fStore.updateTransactionTraceFilter(agent, traceSession.fCriteria.getTraceFilter(), false);
			} catch (ConnectionException e) {
				fOut.println("Agent " + agent + " not reached: " + e);
			}
		}
	}

	/**
	 * A console's session: what it asks for, the agents that got its filter and the pipe to its notification.
	 */
	private static final class TraceSession {
		private final TransactionTraceCriteria fCriteria;
		private final CallbackConnector<ITransactionTraceNotification> fConnector;
		private final List<String> fAgents = new ArrayList<String>();
		/** a subscription gets what the agents send that passes its filter, and gives the agents no filter **/
		private boolean fSubscription;

		private TraceSession(TransactionTraceCriteria criteria, CallbackConnector<ITransactionTraceNotification> connector) {
			fCriteria = criteria;
			fConnector = connector;
		}
	}
}
