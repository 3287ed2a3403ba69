/*
 * Composite rule that passes only when its rules mark the element as candidate. doExecute walks
 * the set through an inner RuleChain: each rule gets a fresh status carrying the caller's limit
 * and count and runs with the inner chain as its chain, so it triggers the next rule from inside
 * its own execute. Outcomes are ANDed into result as those nested calls return; the caller's
 * status is left for AbstractRule.execute to mark.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RulesExecutionStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndRule extends AbstractRule {

	private List<Rule> ruleset = new CopyOnWriteArrayList<Rule>();
	/**
	 * The iterator and result live in fields shared by all calls, so doExecute resets both before
	 * each walk.
	 */
	private Iterator<Rule> rulesIter = null;
	private boolean result = true;

	public AndRule(Rule rule1, Rule rule2) {
		ruleset.add(rule1);
		ruleset.add(rule2);
	}

	public AndRule(Set<Rule> rules) {
		ruleset.addAll(rules);
	}

	@Override
	public boolean doExecute(final int currentElementIndex,
			final IndexAwareTraceElement[] trace, final ExecutionStatus status) {
		rulesIter = ruleset.iterator();
		result = true;
		RuleChain chain = new RuleChain() {
			public void doExecuteNextRule(final int currentElementIndex,
					IndexAwareTraceElement[] trace, ExecutionStatus status) {
				boolean passed = false;
				ExecutionStatus sts = null;
				if (AndRule.this.result) {
					Rule nextRule = getNextRuleInChain();
					if (nextRule != null) {
						sts = new RulesExecutionStatus(status
								.getMaxInitialCandidates(), status
								.getInitialCandidatesCount());
						// With rule A passing and B failing, A calls back here, B runs and calls
						// back with nothing left, then result becomes false at B and stays false
						// at A. A fail-fast or succeed-fast rule that returns without calling back
						// ends the walk there.
						nextRule.execute(currentElementIndex, trace, sts, this);
						passed = sts.isMarkedAsCandidate();
						AndRule.this.result = AndRule.this.result && passed;
					}
				}
			}

			protected Rule getNextRuleInChain() {
				Rule nextRule = null;
				// ruleset is a CopyOnWriteArrayList, so the iterator sees a snapshot and rules
				// added mid-walk apply from the next walk; an empty set yields true.
				if (rulesIter.hasNext()) {
					nextRule = rulesIter.next();
				}
				return nextRule;
			}
		};
		chain.doExecuteNextRule(currentElementIndex, trace, status);
		return result;
	}

	public void addRule(Rule rule) {
		ruleset.add(rule);
	}
}
