package com.dorratra.introscope.agent.brtm.utilities.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * An ordered list of named IP rules. Insertion order is priority, because lookup returns the first
 * match.
 */
public class IPGroupRuleContainer {

  private static IPGroupRuleContainer singleton = new IPGroupRuleContainer();

  /**
   * Standard getter for singleton
   * @result the singleton instance.
   */
  public static IPGroupRuleContainer getInstance () {
    return singleton;
  }

  private LinkedList m_list = new LinkedList();

  /**
   * Adds the given rule to this container's rule list.
   * The name of the group will be the 1st matching group's name
   * @param name the group name for the rule
   * @param ruleString the rule definition to be added
   * @exception UnknownHostException if a bad IP string is given.
   */
  public void add (String name, String ruleString)
  throws UnknownHostException {
    // The rule is parsed before it is added, so a bad string throws and leaves the list unchanged.
    IPGroupRule rule = new IPGroupRule (ruleString);
    m_list.add (new Pair(name, rule));
  }

   public void clear(){
   m_list.clear();
  }

  /**
   * Gets the amount of rules in container
   * @result the amount of IPGroupRule in this container.
   */
  public int size() {
    return m_list.size();
  }

  /**
   * returns the group name of the first matching rule, or null if no match is found..
   */
  public String matchFirstRule (InetAddress addr){
    Pair traverse;
    for (ListIterator iter = m_list.listIterator(); iter.hasNext();){
      traverse = (Pair)iter.next();
      IPGroupRule rule = traverse.m_rule;
      // Stops at the first matching rule, so later rules covering the same addresses are never
      // reported.
      if (rule.contains(addr)) return traverse.m_name;
    }
    return null;
  }

  private static class Pair {
    String m_name;
    IPGroupRule m_rule;
    private Pair (String name, IPGroupRule rule) {
      m_name = name;
      m_rule = rule;
    }
  }
}
