/*
 * Declares how to save one rule or a set of rules, and how to load the stored set back.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Set;

public interface RulesPersistenceService {
  public boolean persist(Rule rule);
  
  public boolean persist(Set<? extends Rule> rules);
  
  public Set<? extends Rule> load ();
}
