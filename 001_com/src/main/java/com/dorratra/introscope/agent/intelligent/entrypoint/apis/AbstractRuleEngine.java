/*
 * Keeps an ordered list of rules with no duplicates and runs them as a chain over a stack trace.
 * executeRules rewinds one shared iterator and starts the first rule. Each rule receives this
 * engine, so it can pass control on through doExecuteNextRule. preExecute runs the inherited
 * filters before any rule sees the trace.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractRuleEngine extends AStackTraceFilterChain implements RuleEngine {

  private CopyOnWriteArrayList<Rule> ruleset = new CopyOnWriteArrayList<Rule>();
  
  /**
   * A CopyOnWriteArrayList iterator is a snapshot, so rules added or removed after the last rewind
   * are seen only at the next executeRules. Until the first run, this iterates the empty list.
   */
  private Iterator<Rule> rulesIter = ruleset.iterator();
  
  /*
   * This implementation of RuleEngine.preExecute() executes all the filters.
   * Overriding this method must be a conscious decision and never should re-implement this call
   */
  public IndexAwareTraceElement[] preExecute (IndexAwareTraceElement[] trace) {
    return executeFilters(trace);
  }
  
  public abstract List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace);

  protected void executeRules (int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
    // Rewinding first makes every run start again from the first registered rule.
    resetRuleChain();
    doExecuteNextRule(currentElementIndex, trace, status);
  }
  
  public boolean registerRule(Rule rule) {
    return ruleset.addIfAbsent(rule);
  }

  public boolean registerRules(Collection<? extends Rule> rules) {
    if(rules != null) {
      // addAllAbsent returns how many rules were new. For example, passing two rules that are both
      // already registered adds 0 and returns false.
      return ruleset.addAllAbsent(rules) > 0 ? true : false;
    }
    
    return false;
  }
  
  public boolean removeRule(Rule rule) {
    return ruleset.remove(rule);
  }
  
  protected List <Rule> getRuleSet() {
    return ruleset;
  }
  
  public void doExecuteNextRule(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
    Rule nextRule = getNextRuleInChain();
    if(nextRule != null) {
      // The chain goes on only if this rule calls doExecuteNextRule back; otherwise the later
      // rules are skipped. Once the iterator is used up, the call does nothing.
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
