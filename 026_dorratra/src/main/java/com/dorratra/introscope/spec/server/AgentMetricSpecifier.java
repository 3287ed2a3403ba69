/*
 * Final regular-expression specifier that selects agent metrics. Its pattern comes from raw regex
 * text, from one metric's attribute URL, or from a prefix path followed by the metric separator
 * and any run of legal characters. Static factories supply match-none and match-any specifiers. A
 * metric is tested by matching its character sequence against the stored pattern, two specifiers
 * are equal when their pattern text is equal, and createMetricSpecifierType copies that text into
 * an XML binding object.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.xml.binding.MetricSpecifierType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.util.exception.UnexpectedExceptionError;

/** Regular expression specifier used to match agent metrics
 * 
 */
public final class AgentMetricSpecifier extends RegExSpecifier implements IAgentMetricSpecifier
{
  /** Serial Version */
  private static final long serialVersionUID = -448157472124696677L;
  
  /** Empty constructor */
  public AgentMetricSpecifier()
  {
    
  }
  
  /** Returns a specifier whose expression matches nothing **/
  public static AgentMetricSpecifier getMatchNoneAgentMetricSpecifier()
  {
    // The checked InvalidRegexException is rethrown as UnexpectedExceptionError, which is
    // unchecked because this method declares no throws clause.
    try
    {
      return new AgentMetricSpecifier(RegularExpressionBuilder.getMatchNone());
    }
    catch (InvalidRegexException ire)
    {
      throw new UnexpectedExceptionError(ire);
    }
  }
  
  public static AgentMetricSpecifier getMatchAnyAgentMetricSpecifier()
  {
    try
    {
      return new AgentMetricSpecifier(RegularExpressionBuilder.getMatchAny());
    }
    catch (InvalidRegexException ire)
    {
      throw new UnexpectedExceptionError(ire);
    }
  }
  
  /**
   * Same as the String constructor; a bad expression raises InvalidRegexException to the caller.
   */
  public static AgentMetricSpecifier getAgentMetricSpecifier(String metricRegExp) throws InvalidRegexException
  {
    return new AgentMetricSpecifier(metricRegExp);
  }
  
  public AgentMetricSpecifier(String regularExpressionString) throws InvalidRegexException
  {
    super(regularExpressionString);
  }

  /**
   * Built from one metric's attribute URL, so it targets that single metric.
   */
  public AgentMetricSpecifier(AgentMetric exactAttributeToMatch) throws InvalidRegexException
  {
    super(getMatchAttribute(exactAttributeToMatch));
  }
  
  public AgentMetricSpecifier(AgentMetricPrefix exactPrefixToMatch) throws InvalidRegexException
  {
    super(getMatchPathPlusAnyAttribute(exactPrefixToMatch));
  }
  
  private static String getMatchAttribute(AgentMetric exactAttributeToMatch)
  {
    RegularExpressionBuilder regExp = new RegularExpressionBuilder();
    regExp.appendConvertingEscapeSequences(exactAttributeToMatch.getAttributeURL());
    return regExp.toString();
  }
  
  /**
   * The Kleene closure allows zero or more legal characters, so after path A|B and the separator
   * any attribute name is accepted, including an empty one.
   */
  private static String getMatchPathPlusAnyAttribute(AgentMetricPrefix exactPrefixToMatch)
  {
    RegularExpressionBuilder regExp = new RegularExpressionBuilder();
    regExp.appendConvertingEscapeSequences(exactPrefixToMatch.getPathURL());
    regExp.appendMetricSeparator();
    regExp.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
    return regExp.toString();
  }
  
  public String getAttributeSpecifierURL()
  {
    return getPatternString();
  }
  
  /**
   * Delegates to the inherited matches on the metric's character sequence, so matching follows the
   * stored pattern exactly.
   */
  @Override
  public boolean matches(AgentMetric attributeToCompare) 
  { 
    return matches(attributeToCompare.getCharSequence());
  }
  
 
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
  
  /**
   * Requires another AgentMetricSpecifier and compares pattern strings; the hash comes from the
   * superclass.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AgentMetricSpecifier))
    {
      return false;
    }
    
    AgentMetricSpecifier spec = (AgentMetricSpecifier) o;
    return getAttributeSpecifierURL().equals(spec.getAttributeSpecifierURL());
  }

  /**
   * A fresh ObjectFactory and binding object are made on each call, so callers get an independent
   * XML element holding only the regex text.
   */
  public MetricSpecifierType createMetricSpecifierType()
  {
    ObjectFactory objFactory = new ObjectFactory();
    MetricSpecifierType metricSpecifierType = objFactory.createMetricSpecifierType();
    metricSpecifierType.setMetricSpecifierRegExp(getPatternString());
    return metricSpecifierType;
  }
}
