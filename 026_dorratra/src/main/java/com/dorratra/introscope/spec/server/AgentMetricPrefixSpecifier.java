/*
 * Regular-expression specifier for agent metric prefixes, built on RegExSpecifier. Each
 * constructor turns either raw regex text or a prefix's path URL, passed through
 * RegularExpressionBuilder, into the pattern kept by the superclass. Matching and equality both
 * work from that stored pattern text.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class AgentMetricPrefixSpecifier extends RegExSpecifier implements IAgentMetricPrefixSpecifier
{
  /** Serial Version */
  private static final long serialVersionUID = 4178653429975451411L;
  
  /** Empty constructor */
  public AgentMetricPrefixSpecifier()
  {
    
  }
  
  /**
   * The checked InvalidRegexException from the match-any pattern is rethrown as
   * UnexpectedExceptionError, so callers need no try block.
   */
  public static AgentMetricPrefixSpecifier getMatchAnyAgentMetricPrefixSpecifier()
  {
    try
    {
      return new AgentMetricPrefixSpecifier(RegularExpressionBuilder.getMatchAny());
    }
    catch (InvalidRegexException ire)
    {
      throw new UnexpectedExceptionError(ire);
    }
  }

  
  public AgentMetricPrefixSpecifier(String regularExpression) throws InvalidRegexException
  {
    super(regularExpression);
  }
  
  public AgentMetricPrefixSpecifier(AgentMetricPrefix path) throws InvalidRegexException
  {
    super(getMatchPath(path));
  }
  
  /** Matches the direct children of the given 'path' (one more path segment)
   * @param path
   * @return
   */
  public static AgentMetricPrefixSpecifier getAgentMetricPrefixSpecifier(AgentMetricPrefix path) throws InvalidRegexException
  {
    // The suffix adds a '|' and then characters other than '|', one further segment, so path A|B
    // extends to A|B|C.
    return new AgentMetricPrefixSpecifier(getMatchPath(path) + "\\|[^\\|]*"); 
  }
  
  private static String getMatchPath(AgentMetricPrefix path)
  {
    RegularExpressionBuilder regExp = new RegularExpressionBuilder();
    regExp.appendConvertingEscapeSequences(path.getPathURL());
    
    return regExp.toString();
  }

  
  /**
   * Returns the stored pattern, which equals compares.
   */
  public String getPathSpecifierURL()
  {
    return getPatternString();
  }
  
  @Override
  public boolean matchesAgentMetricPrefix(final AgentMetricPrefix pathToCompare) 
  { 
    return matches(pathToCompare);
  }
  
  
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
  
  /**
   * Equality is by pattern text, so a specifier built from a raw string equals one built from a
   * prefix whenever the resulting patterns are identical.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AgentMetricPrefixSpecifier))
    {
      return false;
    }
    
    AgentMetricPrefixSpecifier spec = (AgentMetricPrefixSpecifier) o;
    return getPathSpecifierURL().equals(spec.getPathSpecifierURL());
  }
}
