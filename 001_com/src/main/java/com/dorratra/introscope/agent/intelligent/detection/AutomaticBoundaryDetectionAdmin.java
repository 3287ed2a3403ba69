/*
 * Keeps one process-wide rule engine for entry point detection and one trace recorder, each in an
 * AtomicReference so any thread reads the latest value. Both begin as no-op objects built inside
 * this class. When the class is initialized, the static block fetches the agent, initializes
 * RuleEngineConfiguration from it and registers a BasicRuleEngine sized by the configured
 * candidate count and traversal depth. Engine registration succeeds only while the no-op engine is
 * installed, so the first registration wins; if the agent is unavailable, the no-op engine stays
 * until some caller registers one.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.RuleEngineConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AutomaticBoundaryDetectionAdmin implements BoundaryDetectionAdmin {

	private AtomicReference<RuleEngine> entryPointDetectionRuleEngine = new AtomicReference<RuleEngine>();
	private AtomicReference<TraceRecorder> traceRecorder = new AtomicReference<TraceRecorder>();
	
	/**
	 * The no-op fields are instance fields whose initializers run before this body, so both
	 * references are non-null from construction on.
	 */
	private AutomaticBoundaryDetectionAdmin() {
		traceRecorder.set(NO_OP_TRACE_RECORDER);
		entryPointDetectionRuleEngine.set(NO_OP_RULE_ENGINE);
	}

	public RuleEngine getEntryPointDetectionRuleEngine() {
		return entryPointDetectionRuleEngine.get();
	}

	/**
	 * compareAndSet compares by reference against this instance's own no-op engine, so once any
	 * engine is installed every later call returns false and leaves that engine in place.
	 */
	public boolean registerEntryPointDetectionRuleEngine(RuleEngine ruleEngine) {
		Logger.logDebugMessage("BoundaryDetectionAdmin received request to register entry point detection rule engine");
		boolean regStatus = entryPointDetectionRuleEngine.compareAndSet(
				NO_OP_RULE_ENGINE, ruleEngine);
		if (regStatus == false) {
			Logger.logDebugMessage("BoundaryDetectionAdmin could not register entry point detection rule engine");
		}
		return regStatus;
	}

	public TraceRecorder getStrackTraceRecorder() {
		return traceRecorder.get();
	}

	/**
	 * Unlike the engine, the recorder is replaced unconditionally; the last caller wins.
	 */
	public void setTraceRecorder(TraceRecorder traceRecorder) {
		this.traceRecorder.set(traceRecorder);
	}

	public static AutomaticBoundaryDetectionAdmin getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The holder class is loaded on the first getInstance call, which builds the instance once
	 * under the JVM's class initialization locking.
	 */
	private static class SingletonHolder {
		private static final AutomaticBoundaryDetectionAdmin INSTANCE = new AutomaticBoundaryDetectionAdmin();
	}

	private final TraceRecorder NO_OP_TRACE_RECORDER = new TraceRecorder() {
		@Override
		public boolean record() {
			return false;
		}
	};
	
	/**
	 * Register and remove calls report false, and the execute paths return shared empty results,
	 * so nothing is ever detected through it.
	 */
	private final RuleEngine NO_OP_RULE_ENGINE = new RuleEngine() {
		private final IndexAwareTraceElement[] EMPTY_TRACE = new IndexAwareTraceElement[0];
		private final List<IndexAwareTraceElement> EMPTY_LIST = new ArrayList<IndexAwareTraceElement>(0);
		@Override
		public void doExecuteNextRule(int currentElementIndex,
				IndexAwareTraceElement[] trace, ExecutionStatus status) {}
		@Override
		public boolean removeRule(Rule nextRule) {return false;}
		@Override
		public boolean removeFilter(StackTraceFilter nextFilter) {return false;}
		@Override
		public boolean registerRules(Collection<? extends Rule> rules) {return false;}
		@Override
		public boolean registerRule(Rule nextRule) {return false;}
		@Override
		public boolean registerFilters(Set<StackTraceFilter> nextFilters) {return false;}
		@Override
		public boolean registerFilter(StackTraceFilter nextFilter) {return false;}
		@Override
		public IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace) {
			return EMPTY_TRACE;
		}
		@Override
		public IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace) {
			return EMPTY_TRACE;
		}
		@Override
		public List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace) {
			return EMPTY_LIST;
		}
	};
	
	static {
		// Only AgentNotAvailableException is caught; it is logged and the no-op engine stays
		// registered.
		IAgent agent = null;
		try {
			agent = AgentShim.getAgent();
			RuleEngineConfiguration.init(agent);
			RuleEngine defaultEngine = new BasicRuleEngine(RuleEngineConfiguration.getNumberOfInitialEntryPointCandidatesToDetect(), RuleEngineConfiguration.getMaxDepthToTraverseInStackTrace());
			getInstance().registerEntryPointDetectionRuleEngine(defaultEngine);
		} catch (AgentNotAvailableException e) {
			AgentShim.handleDebug("Agent is not available while loading BoundaryDetectionAdmin", e);
		}		
	}
}
