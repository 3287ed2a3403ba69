/*
 * Rules are held in a copy-on-write list, so they can be registered while a chain runs, and run as
 * a chain. executeRules resets a single shared iterator and starts the first rule. Each rule
 * receives the engine and advances the chain by calling doExecuteNextRule. preExecute runs the
 * inherited filter chain over the trace before execution.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Partial Implementation of a Rule Engine which provides basic implementation of {@link RuleEngine#registerRule(Rule)}, {@link RuleEngine#registerRules(Collection)},
 * {@link RuleEngine#preExecute(IndexAwareTraceElement[])} and {@link RuleEngine#doExecuteNextRule(int, IndexAwareTraceElement[], ExecutionStatus)}.
 */
public abstract class AbstractRuleEngine extends AStackTraceFilterChain implements
		RuleEngine {

	private CopyOnWriteArrayList<Rule> ruleset = new CopyOnWriteArrayList<Rule>();
	/**
	 * An iterator is a snapshot of the list when it is created, so rules added later are seen only
	 * after resetRuleChain.
	 */
	private Iterator<Rule> rulesIter = ruleset.iterator();

	public IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace) {
		return executeFilters(trace);
	}
	
	public abstract List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace);
	
	protected void executeRules(final int currentElementIndex, final IndexAwareTraceElement[] trace, final ExecutionStatus status) {
		resetRuleChain();
		doExecuteNextRule(currentElementIndex, trace, status);
	}
	
	public boolean registerRule(Rule rule) {
		// This returns false when an equal rule is already registered.
		return ruleset.addIfAbsent(rule);		
	}

	public boolean registerRules(Collection<? extends Rule> rules) {
		if(rules != null) {
			// This returns true if at least one new rule was added; null input or all duplicates
			// give false.
			if(ruleset.addAllAbsent(rules) > 0) { 
				return true;
			}
		}
		return false;
	}
	
	public boolean removeRule(Rule rule) {
		return ruleset.remove(rule);
	}
	
	/**
	 * Returns all currently active rules.
	 */
	protected List<Rule> getRuleSet() {
		// This returns the live list rather than a copy.
		return ruleset;
	}

	public void doExecuteNextRule(final int currentElementIndex, final IndexAwareTraceElement[] trace, final ExecutionStatus status) {
		// The engine advances only here, so later rules run only if the current rule calls back
		// into this method.
		Rule nextRule = getNextRuleInChain();
		if(nextRule != null) {
			nextRule.execute(currentElementIndex, trace, status, this);
		}
	}
	
	private Rule getNextRuleInChain() {
		Rule nextRule = null;
		if(rulesIter.hasNext()) {
			nextRule = rulesIter.next();
		}
		return nextRule;
	}
	
	private void resetRuleChain() {
		rulesIter = ruleset.iterator();
	}
}
