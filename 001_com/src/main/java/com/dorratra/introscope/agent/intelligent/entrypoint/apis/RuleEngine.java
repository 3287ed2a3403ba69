package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Filters run before rules: preExecute narrows the trace that execute then works on.
 */
public interface RuleEngine extends RuleChain, TraceFilterChain {
	/*
	 * Register rule adds to the set of previously registered rules. The new rule will be appended
	 * to the chain
	 */
	boolean registerRule(Rule rule);

	/**
	 * In AbstractRuleEngine a null collection returns false, and true means at least one rule was
	 * newly added.
	 */
	boolean registerRules(Collection<? extends Rule> rules);

	boolean removeRule(Rule rule);

	/*
	 * Filters the argument and passes a filtered trace, if the filtration passes. This pass maybe
	 * necessary for higher level rules to do their patter detection logic
	 */
	IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace);

	/*
	 * This method implements the basic latticy logic for applying the rule engine over the trace. The
	 * returned list would have only those entries which has not been 'used' by any rule application in
	 * the chain. But this doesnt promise and guarantee the correctness of ordering of the returned list.
	 * It maynot be in the order of application
	 */
	List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace);

	/*
	 * This methods re-registers if the filter is not registered. Returns true if the filter
	 * insertion IS SUCCESSFUL
	 */
	boolean registerFilter(StackTraceFilter filter);

	boolean registerFilters(Set<StackTraceFilter> filters);
	
	boolean removeFilter(StackTraceFilter filter);

}
