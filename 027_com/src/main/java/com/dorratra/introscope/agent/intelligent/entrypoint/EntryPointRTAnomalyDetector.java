/*
 * When a frontend tracer runs with an entry point boundary set, this singleton detector finds the
 * nearest ancestor invocation holding an EntryPointTracer. It aborts the current transaction and
 * shuts off that ancestor's entry point tracers. If the shutoff reports true and a scheduler is
 * set, it hands the captured stack to the scheduler. A background task then registers skip rules
 * for the frames between the two probes and marks them rejected. The helper and scheduler are
 * static and shared by all callers, and either may still be null when execute runs.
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

/**
 * Responsible for detecting and handling the condition when a frontend
 * tracer is invoked below an Automatic Entry Point Boundary.
 */
public class EntryPointRTAnomalyDetector implements RuntimeAnomalyDetector {
	
	/**
	 * Helper used to invoke Intelligent Instrumentation based APIs inside the Agent.
	 */
	private static volatile IIntelligentInstrumentationTracerHelper intHelper = null;
	/**
	 * Stays null until setScheduler is called; while null, no skip rules are ever registered.
	 */
	private static volatile ScheduledExecutorService schedulor = null;
	
	static {
		try {
			// getAgent throws when no agent exists yet, so the helper stays null until
			// initializeHelper is called again with an agent.
			initializeHelper(AgentShim.getAgent());
		} catch (AgentNotAvailableException e) {
			//Safe to ignore.
		}
	}
	
	public static void initializeHelper(IAgent agent) {
		// Once a helper is obtained, later calls do nothing, so only the first successful lookup
		// is kept.
		if(intHelper == null && agent != null) {
			try {
				intHelper = agent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
				
			} catch (Exception e) {
				// On failure the helper stays null, so markSkipped will register skip rules
				// without rejecting the methods.
				Logger.logException(e);
			}
		}
	}

	private EntryPointRTAnomalyDetector() {
	}
	
	public static void setScheduler(ScheduledExecutorService service) {
		schedulor = service;
	}

	public void execute(InvocationData data) {
		if(hasNoticedAnomaly(data)) {
			try {
				// Exceptions are logged at debug level and not rethrown, so the traced application
				// code never sees them.
				takeAction(data);
			} catch(Exception e) {
				Logger.logDebugMessage("Exception while shutting off EntryPoint after detecting AEP -> FE anomaly", e);
			}
		}
	}

	public boolean hasNoticedAnomaly(InvocationData data) {
		// Any non-null boundary counts as an anomaly; the boundary's contents are not inspected.
		if(data.getEntryPointBoundary() != null) {
			return true;
		}
		return false;
		
	}

	public void takeAction(InvocationData currentInvData) {
		InvocationData epData = findEPInvocationData(currentInvData);
		if(epData != null) {
			// The transaction is aborted before the shutoff, and it is aborted even if the shutoff
			// later returns false.
			WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("Automatic Entrypoint is invoked before a Frontend"), currentInvData);
			boolean result = shutoffEPTracers(epData);
			if(result && schedulor != null) {
				// The stack must be captured here, because inside run() Thread.currentThread()
				// would be the scheduler's thread.
				final StackTraceElement[] st = Thread.currentThread().getStackTrace();
				ProbeIdentification epProbe = epData.getProbeInformation().getProbeIdentification();
				ProbeIdentification feProbe = currentInvData.getProbeInformation().getProbeIdentification();
				// The probe names are copied into final locals so the anonymous Runnable can
				// capture them.
				final String[] epClassMethod = new String[]{epProbe.getProbeClassName(), epProbe.getProbeMethodName()};
				final String[] feClassMethod = new String[]{feProbe.getProbeClassName(), feProbe.getProbeMethodName()};
				
				schedulor.execute(new Runnable() {
					
					public void run() {
						StackTraceElement[] skipElements = findClassesToSkip(st, epClassMethod[0], epClassMethod[1], feClassMethod[0], feClassMethod[1]);
						markSkipped(skipElements);
					}
				});
			}
			
		}
	}
	
	private static boolean hasEPTracer(InvocationData data) {
		for(ITracer t : data.getTracersByType(EntryPointTracer.class)) {
			if(t instanceof EntryPointTracer) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean shutoffEPTracers(InvocationData data) {
		// The result is only the last non-null tracer's shutoff() return value, and it is false
		// when there are no tracers.
		ITracer[] tracers = data.getTracersByType(IEntryPointShutoff.class);
		boolean shutoff = false;
		for(ITracer t: tracers) {
			if(t != null) {
				shutoff = ((IEntryPointShutoff)t).shutoff();
			}
		}
		return shutoff;
	}
	
	private static InvocationData findEPInvocationData(InvocationData currentInvData) {
		InvocationData data = currentInvData;
		// Only ancestors are checked, never the current data itself; the walk returns null once
		// the parent is absent or is not InvocationData.
		while(data.getParent() instanceof InvocationData) {
			data = (InvocationData)data.getParent();
			if(hasEPTracer(data)) {
				return data;
			}
		}
		return null;
	}
	
	
	/**
	 * Gets the class - method pair which is on the call stack after the Automatic Entry Point tracer and before the FrontEnd Tracer. <b> Hence all these
	 * methods are called between the AutomaticEP (inclusive) and Frontend tracer (exclusive)</b>
	 */
	private static StackTraceElement[] findClassesToSkip(StackTraceElement[] st, String fromClass, String fromMethod, String toClass, String toMethod) {
		if (Logger.isTraceEnabled()) {
			Logger.logTraceMessage(String.format("Stack trace captured by Frontend Tracer on AEP -> FE :\n%s\n", CommonUtils.getStringRepresentationOfTrace(st)));
		}
		// Both indices default to 0 when no frame matches.
		int si = 0;
		int ei = 0;
		// The loop scans from the outermost frame toward index 0, so each index ends on the
		// innermost matching frame.
		for(int i = st.length-1; i>=0; i--) {
			StackTraceElement e = st[i];
			if(fromClass.equals(e.getClassName()) && fromMethod.equals(e.getMethodName())) {
				//Automatic Entry Point
				ei = i;
			}
			if(toClass.equals(e.getClassName()) && toMethod.equals(e.getMethodName())) {
				//Front End Tracer.
				si = i;
			}
		}
		// Example: FE frame at 3 and AEP frame at 7 give l = 4, which copies st[4..7], the callers
		// of FE up to and including AEP. If the FE frame is missing, si stays 0 and the copy
		// starts at index 1.
		if(ei > si) {
			int l = ei - si;
			StackTraceElement[] arr = new StackTraceElement[l];
			System.arraycopy(st, si+1, arr, 0, l);
			return arr;
		}
		return new StackTraceElement[0];
	}
	
	private static void markSkipped(StackTraceElement[] st) {
		// The rules are gathered first, so the engine receives them all in a single registerRules
		// call.
		Set<SkipClassMethodRule> rules = new HashSet<SkipClassMethodRule>();
		for(StackTraceElement e : st) {
			Logger.logDebugMessage(String.format("Adding SkipClassMethod rule for class:%s & method:%s", e.getClassName(), e.getMethodName()));
			rules.add(new SkipClassMethodRule(e.getClassName(), e.getMethodName()));
			// Without a helper, only the skip rules are registered; the methods are neither marked
			// REJECTED nor removed from performance tracking.
			if(intHelper != null) {
				intHelper.setMethodState(e.getClassName(), e.getMethodName(), FrontendCandidate.FrontEndCandidateState.REJECTED.toString());
				FrontEndCandidateAnalyzer.stopTrackingPerformance(e.getClassName(), e.getMethodName());
			}
		}
		RuleEngine engine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();
		engine.registerRules(rules);
		
	}

	/**
	 * Returns the singleton instance of the class
	 * 
	 * @return The singleton instance
	 */
	public static EntryPointRTAnomalyDetector getInstance() {
		// The holder class is initialised on the first call, so the instance is created lazily
		// under the JVM's class-initialisation guarantee.
		return LazyHolder.INSTANCE;
	}

	private static class LazyHolder {
		private static final EntryPointRTAnomalyDetector INSTANCE = new EntryPointRTAnomalyDetector();
	}
}
