/*
 * Keeps URL group rules in the order they were added and maps a URL to the formatted output of the
 * first rule whose pattern matches. add builds each rule, applies the old path-delimiting mode if
 * it was switched on earlier, and updates two summary flags. One flag records whether any rule
 * reads query parameters. The other records whether the rules differ from a single match-all rule
 * with a plain format.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;


public class URLGroupRuleContainer
{

  /** container of URLGroupRule's. */
  private LinkedList      m_list;
  private boolean         m_hasQueryParams;
  /**
   * Applies only to rules added after setUseOldPathDelim is called; rules already in the list keep
   * their mode.
   */
  private boolean         m_useOldPathDelim = false;

  /** if any of the rules needs any special logic, it is not default */
  private volatile boolean  m_isNotDefault = false;

  public URLGroupRuleContainer()
  {
    m_list = new LinkedList();
    m_hasQueryParams = false;
  }


  /**
   * add a rule into the container
   * 
   */
  public void add( String prefix, String s )
    throws UnsupportedEncodingException
  {
    add( prefix, s, null);
  }

  public void add( String prefix, String s, String charEncoding )
    throws UnsupportedEncodingException
  {
    URLGroupRule rule = new URLGroupRule(prefix, s, charEncoding);
    if( rule.hasQueryParams() )
    {
      m_hasQueryParams = true;
    }

    if (m_useOldPathDelim) {
	  rule.setUseOldPathDelimit();
	}
	m_list.add(rule);
       
	// A second rule, a pattern other than *, or any placeholder makes the container non-default;
	// this is the only place that sets the volatile flag, and it only ever sets it to true.
	if( (m_list.size() > 1) || !rule.isMatchesAll() || rule.hasComplexFormat() )
    {
      m_isNotDefault = true;
    }
  }

  /**
   * This clears all the rules from the container
   */
  public void clear()
  {
    // Only the rules are removed; m_hasQueryParams and m_isNotDefault keep their values.
    m_list.clear();
  }

  /**
   * returns the number of rules in the container
   * 
   * @return number of rules in this container
   */
  public int size()
  {
    return m_list.size();
  }


  public boolean hasQueryParams()
  {
    return m_hasQueryParams;
  }
  
  public void setUseOldPathDelim() {
    m_useOldPathDelim = true;
  }

  public URLMatchResult matchFirstRule( URLComponents urlComponents )
  {
    return matchFirstRule(urlComponents, null);
  }

  public URLMatchResult matchFirstRule( URLComponents urlComponents, ArrayList<String> fFrontendUrlResourcesList)
  {
    URLGroupRule traverse;
    ListIterator iter;
    
    iter = m_list.listIterator();
    // Earlier rules win, so the order of add calls decides which rule groups a URL; when nothing
    // matches, URLMatchResult.kNotMatched is returned.
    while( iter.hasNext() )
      { 
        traverse = (URLGroupRule) iter.next();
        if( traverse.isMatch( urlComponents ) )
        { 
          // The one-argument form passes a null resource list, which turns off the Resources
          // check.
          String result = traverse.format( urlComponents, fFrontendUrlResourcesList );
          return new URLMatchResult( result, traverse.getCharEncoding());
        }
      }
    return URLMatchResult.kNotMatched;
  }

  public String toString()
  {
    StringBuilder result;
    ListIterator iter;

    int i = 0;

    result = new StringBuilder();
    result.append("URLGroupRuleContainer(");
    iter = m_list.listIterator();

    while(iter.hasNext())
      {
        result.append( '[' );
        result.append( Integer.toString(i) );
        result.append( ']' );
        result.append(iter.next());
        result.append(' ');
        i++;
      }
    return result.toString();
  }

  public boolean isNotDefault()
  {
    return m_isNotDefault;
  }
}
