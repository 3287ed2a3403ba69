package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the traces of asynchronous components whose sampling is not decided yet, by the
 * correlation GUID of their transaction, so they can still be sent when a process upstream asks
 * for the traces of that transaction. Only the most recent kMaxTransactions transactions are
 * kept.
 */
public class AsyncComponentDownStreamCache {

	static final int kMaxTransactions = 1000;

	private final IAgent fAgent;

	private final AsyncVirtualStack fStack;

	private final Map<String, List<AsyncComponentTrace>> fTraces = new LinkedHashMap<String, List<AsyncComponentTrace>>(
			16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, List<AsyncComponentTrace>> eldest) {
			return size() > kMaxTransactions;
		}
	};

	private AsyncComponentDownStreamCache(IAgent agent, AsyncVirtualStack stack) {
		fAgent = agent;
		fStack = stack;
	}

	public static AsyncComponentDownStreamCache getInstance(IAgent agent, AsyncVirtualStack stack) {
		return new AsyncComponentDownStreamCache(agent, stack);
	}

	public void checkin(String correlationGuid, AsyncComponentTrace trace) {
		if (correlationGuid == null) {
			return;
		}
		synchronized (fTraces) {
			List<AsyncComponentTrace> traces = fTraces.get(correlationGuid);
			if (traces == null) {
				traces = new ArrayList<AsyncComponentTrace>(2);
				fTraces.put(correlationGuid, traces);
			}
			traces.add(trace);
		}
	}

	public void clear(String correlationGuid) {
		if (correlationGuid == null) {
			return;
		}
		synchronized (fTraces) {
			fTraces.remove(correlationGuid);
		}
	}

	/**
	 * Sends the cached traces of the transaction that were not sent yet, as auto-traces asked for
	 * by another process, and drops them from the cache.
	 * 
	 * @return how many traces were sent
	 */
	public int createAndSendTCD(String correlationGuid) {
		List<AsyncComponentTrace> traces;
		synchronized (fTraces) {
			traces = correlationGuid == null ? null : fTraces.remove(correlationGuid);
		}
		if (traces == null) {
			return 0;
		}
		int sent = 0;
		for (Iterator<AsyncComponentTrace> it = traces.iterator(); it.hasNext();) {
			AsyncComponentTrace trace = it.next();
			if (trace.isAlreadySentToEM()) {
				continue;
			}
			trace.setSentToEM();
			TransactionComponentData root = trace.getTrace();
			root.setParameterValue("Trace Type", "Normal"); //$NON-NLS-1$ //$NON-NLS-2$
			root.setParameterValue("Trace Reason", "Autotrace"); //$NON-NLS-1$ //$NON-NLS-2$
			root.setParameterValue("Autotrace Trigger Criteria", "Cross Process Trigger"); //$NON-NLS-1$ //$NON-NLS-2$
			fStack.sendTransactionTrace(root, correlationGuid);
			sent++;
		}
		if (sent > 0 && fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
			fAgent.IAgent_getModuleFeedback().debug(
					"Sent " + sent + " cached async traces for " + correlationGuid); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sent;
	}
}
