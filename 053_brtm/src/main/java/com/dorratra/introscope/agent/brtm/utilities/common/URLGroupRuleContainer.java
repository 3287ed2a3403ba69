package com.dorratra.introscope.agent.brtm.utilities.common;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * An ordered list of URL rules. The first rule whose pattern matches produces the group name.
 */
public class URLGroupRuleContainer {

  private static URLGroupRuleContainer singleton = new URLGroupRuleContainer();

  /**
   * Standard getter for singleton
   * @result the singleton instance.
   */
  public static URLGroupRuleContainer getInstance () {
    return singleton;
  }

  private LinkedList m_list = new LinkedList ();

  /**
   * @param prefix principal pattern for this rule.
   * @param formatString format for reported group name
   * @throws UnsupportedEncodingException if the pattern's encoding is not supported.
   */
  public void add (String prefix, String formatString)
  throws UnsupportedEncodingException {
    // The rule is built before it is added. An encoding error, or a malformed format argument
    // (IllegalArgumentException or NumberFormatException), leaves the list unchanged.
    m_list.add (new URLGroupRule (prefix, formatString));
  }

  public void clear () {
    m_list.clear();
  }

  /**
   * Gets the amount of rules in container
   * @result the amount of URLGroupRule in this container.
   */
  public int size() {
    return m_list.size();
  }

  /**
   * returns the value of the first matching rule's format, or null if no match is found.
   */
  public String matchFirstRule (URLComponents urlComponents) {
    URLGroupRule traverse;
    for (ListIterator iter = m_list.listIterator(); iter.hasNext();) {
      traverse = (URLGroupRule)iter.next();
      // Only the first matching rule formats. Callers get null when no rule matches.
      if (traverse.isMatch (urlComponents)) {
        return traverse.format (urlComponents);
      }
    }
    return null;
  }

  public String toString () {
    StringBuffer result = new StringBuffer ();
    result.append ("URLGroupRuleContainer(");
    int i = 0;
    // i numbers the rules in list order, which is also their match priority.
    for (ListIterator iter = m_list.listIterator(); iter.hasNext(); ++i) {
      result.append ('[');
      result.append (Integer.toString (i));
      result.append (']');
      result.append((URLGroupRule)iter.next());
      result.append (' ');
    }
    result.append (')');
    return result.toString();
  }
}
