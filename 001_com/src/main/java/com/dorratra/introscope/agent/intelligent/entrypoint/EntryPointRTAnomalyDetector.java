/*
 * Reacts to an invocation that carries an entry point boundary while an ancestor invocation holds
 * an entry point tracer. execute calls hasNoticedAnomaly and then takeAction. takeAction aborts
 * the current transaction and shuts off the ancestor's entry point tracers. If a scheduler was
 * set, it also hands the stack captured on the traced thread to a background task, which cuts out
 * the frames between the two probes and registers a skip rule for each with the entry point
 * detection rule engine. The tracer helper and scheduler are static and shared by the one instance
 * returned by getInstance.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.intelligent.detection.rules.CommonUtils;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipClassMethodRule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.trace.IEntryPointShutoff;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.EntryPointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class EntryPointRTAnomalyDetector implements RuntimeAnomalyDetector {
	
	/**
	 * Assigned by initializeHelper; while it is null, markSkipped still registers skip rules but
	 * changes no method state.
	 */
	private static volatile IIntelligentInstrumentationTracerHelper intHelper = null;
	/**
	 * Runs the stack analysis off the traced thread; while null, takeAction still aborts and shuts
	 * off tracers but registers no skip rules.
	 */
	private static volatile ScheduledExecutorService schedulor = null;
	
	static {
		// An agent that is not yet available is ignored here, leaving the helper null until
		// initializeHelper is called again with an agent.
		try {
			initializeHelper(AgentShim.getAgent());
		} catch (AgentNotAvailableException e) {
		}
	}
	
	public static void initializeHelper(IAgent agent) {
		// The null check keeps the first helper obtained; a failure is logged and leaves the field
		// null, so a later call can try again.
		if (intHelper == null && (agent != null)) {
			try {
				intHelper = agent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private EntryPointRTAnomalyDetector() {
	}
	
	public static void setScheduler(ScheduledExecutorService ses) {
		schedulor = ses;
	}

	/**
	 * Exceptions from takeAction are logged at debug level and not passed on to the caller.
	 */
	public void execute(InvocationData currentInvData) {
		if (hasNoticedAnomaly(currentInvData)) {
			try {
				takeAction(currentInvData);
			} catch (Exception e) {
				Logger.logDebugMessage("Exception while shutting off EntryPoint after detecting AEP -> FE anomaly", e);
			}
		}
	}
	
	public boolean hasNoticedAnomaly(InvocationData currentInvData) {
		// Only the boundary is checked here; whether an entry point tracer runs above it is
		// decided in takeAction.
		return (currentInvData.getEntryPointBoundary() != null);
	}
	
	public void takeAction(InvocationData currentInvData) {
		// Without an ancestor holding an entry point tracer, the anomaly is ignored.
		InvocationData epData = findEPInvocationData(currentInvData);
		if (epData != null) {
			// The transaction is aborted through the current invocation before any tracer is shut
			// off.
			WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("Automatic Entrypoint is invoked before a Frontend"), currentInvData);
			boolean result = shutoffEPTracers(epData);
			
			// Skip rules are derived only when shutoffEPTracers reports true.
			if (result) {
				if (schedulor != null) {
					// The stack must be captured here on the traced thread; inside the scheduled
					// task the current thread is the executor's, with its own stack.
					final StackTraceElement[] st = Thread.currentThread().getStackTrace();
					ProbeIdentification epProbe = epData.getProbeInformation().getProbeIdentification();
					ProbeIdentification feProbe = currentInvData.getProbeInformation().getProbeIdentification();
					
					// The task needs only probe class and method names, copied here into final
					// arrays it can capture.
					final String[] epClassMethod = new String[] { epProbe.getProbeClassName(), epProbe.getProbeMethodName()};
					final String[] feClassMethod = new String[] { feProbe.getProbeClassName(), feProbe.getProbeMethodName()};
					
					schedulor.execute(new Runnable() {
						
						public void run() {
							// The entry point probe is passed as the from pair and the current
							// probe as the to pair.
							StackTraceElement[] sToSkip = findClassesToSkip(st, epClassMethod[0], epClassMethod[1], feClassMethod[0], feClassMethod[1]);
							markSkipped(sToSkip);
						}
					});
				}
			}
		}
	}
	
	private static boolean hasEPTracer(InvocationData data) {
		// The instanceof check filters what getTracersByType returns, so only actual
		// EntryPointTracer instances count.
		ITracer[] tracers = data.getTracersByType(EntryPointTracer.class);
		boolean result = false;
		for (ITracer t : tracers) {
			if (t instanceof EntryPointTracer) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private static boolean shutoffEPTracers(InvocationData data) {
		ITracer[] tracers = data.getTracersByType(IEntryPointShutoff.class);
		boolean shutoff = false;
		// Every non-null tracer is shut off, but the returned flag is that of the last non-null
		// one; an empty array gives false.
		for (ITracer t : tracers) {
			if (t != null) {
				shutoff = ((IEntryPointShutoff) t).shutoff();
			}
		}
		return shutoff;
	}
	
	private static InvocationData findEPInvocationData(InvocationData currentInvData) {
		InvocationData data = currentInvData;
		// The search starts at the parent, so the current invocation itself is never returned; it
		// stops at the nearest ancestor with an entry point tracer, or returns null once a parent
		// is not InvocationData.
		while ((data.getParent() instanceof InvocationData)) {
			data = (InvocationData) data.getParent();
			if (hasEPTracer(data)) {
				return data;
			}
		}
		return null;
	}
	
	private static StackTraceElement[] findClassesToSkip(StackTraceElement[] st, String fClass, String fMethod, String tClass, String tMethod) {
		if (Logger.isTraceEnabled()) {
			Logger.logTraceMessage(String.format("Stack trace captured by Frontend Tracer on AEP -> FE :\n%s\n", CommonUtils.getStringRepresentationOfTrace(st)));
		}
		int si = 0;
		int ei = 0;
		// Walking from the outermost frame toward index 0 lets later matches overwrite earlier
		// ones, so each index ends at the innermost matching frame; a name never found leaves its
		// index at 0.
		for (int i=st.length-1;i>=0;--i) {
			StackTraceElement e = st[i];
			if (fClass.equals(e.getClassName()) && (fMethod.equals(e.getMethodName()))) {
				ei = i;
			}
			if (tClass.equals(e.getClassName()) && (tMethod.equals(e.getMethodName()))) {
				si = i;
			}
		}
		
		// Example: the to frame at 3 and the from frame at 7 give l = 4 and copy frames 4 to 7, so
		// the from frame is included and the to frame is excluded; if ei is not above si the
		// result is empty.
		if (ei > si) {
			int l = ei-si;
			StackTraceElement[] arr = new StackTraceElement[l];
			System.arraycopy(st, si+1, arr, 0, l);
			return arr;
		} else {
			return new StackTraceElement[0];
		}
	}
	
	private static void markSkipped(StackTraceElement[] st) {
		// All rules are collected first and registered in one call; an empty array still registers
		// an empty set.
		Set<SkipClassMethodRule> rules = new HashSet<SkipClassMethodRule>();
		for (StackTraceElement e : st) {
			Logger.logDebugMessage(String.format("Adding SkipClassMethod rule for class:%s & method:%s", e.getClassName(), e.getMethodName()));
			rules.add(new SkipClassMethodRule(e.getClassName(), e.getMethodName()));
			// Without the helper, frames are still skipped by rule, but their method state and
			// performance tracking are left as they were.
			if (intHelper != null) {
				intHelper.setMethodState(e.getClassName(), e.getMethodName(), FrontendCandidate.FrontEndCandidateState.REJECTED.toString());
				FrontEndCandidateAnalyzer.stopTrackingPerformance(e.getClassName(), e.getMethodName());
			}
		}
		RuleEngine engine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();
		engine.registerRules(rules);
	}

	public static EntryPointRTAnomalyDetector getInstance() {
        // The holder class delays creating the instance until the first call, and class
        // initialization guarantees it is created once.
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        private static final EntryPointRTAnomalyDetector INSTANCE = new EntryPointRTAnomalyDetector();
    }
}
