/*
 * Matches agent names, ignoring their domain, against a regular expression that is either given
 * directly or built from host, process and agent-name segments. Most factories build a candidate
 * and pass it to getAgentNameSpecifierFromCache, which returns any stored instance with the same
 * pattern string, so equal specifiers are shared. readResolve sends deserialized copies through
 * the same cache. Each instance also remembers its result for every input it has matched. An array
 * of agent names instead becomes exact-match specifiers joined by a boolean OR.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.org.apache.commons.collections.ReferenceMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;

public final class AgentNameSpecifierIgnoringDomain extends RegExSpecifier
  implements IIsengardReadResolve, IAgentNameSpecifierIgnoringDomain
{
  private static final long serialVersionUID = -4263371729628810777L;
  /**
   * Shared cache from pattern string to specifier; it is read and written only inside the
   * synchronized getAgentNameSpecifierFromCache.
   */
  private static final ReferenceMap sProcessSpecCache = new ReferenceMap(0, 2);

  /**
   * Maps each input already tested to its Boolean result; entries are only added, one per distinct
   * input.
   */
  private final transient ConcurrentReaderHashMap fAnswerCache = new ConcurrentReaderHashMap();
  /**
   * Values for the which argument of the two-argument factory: kIsHostName keeps the host literal,
   * and kIsProcessName keeps the process literal.
   */
  public static final boolean kIsHostName = true;
  public static final boolean kIsProcessName = false;

  /**
   * The first instance stored for a pattern string wins, and later callers get it back and drop
   * their own candidate. Synchronization stops two threads from storing different instances under
   * one key.
   */
  private static synchronized AgentNameSpecifierIgnoringDomain getAgentNameSpecifierFromCache(AgentNameSpecifierIgnoringDomain likeThis)
  {
    String input = likeThis.getProcessSpecifierURL();
    AgentNameSpecifierIgnoringDomain answer = (AgentNameSpecifierIgnoringDomain)sProcessSpecCache.get(input);
    if (answer == null) {
      answer = likeThis;
      sProcessSpecCache.put(input, answer);
    }
    return answer;
  }

  public AgentNameSpecifierIgnoringDomain()
  {
  }

  /**
   * The builder's match-any pattern is not expected to be rejected, so InvalidRegexException is
   * rethrown as an error instead of being declared.
   */
  public static AgentNameSpecifierIgnoringDomain getMatchAnyAgentNameSpecifier()
  {
    AgentNameSpecifierIgnoringDomain s;
    try {
      s = new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchAny()); } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e); }

    return getAgentNameSpecifierFromCache(s);
  }

  public static AgentNameSpecifierIgnoringDomain getEmptyAgentNameSpecifier()
  {
    AgentNameSpecifierIgnoringDomain s;
    try
    {
      s = new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchNone()); } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e); }

    return getAgentNameSpecifierFromCache(s);
  }

  private AgentNameSpecifierIgnoringDomain(String regularExpressionString)
    throws InvalidRegexException
  {
    super(regularExpressionString);
  }

  /**
   * A malformed pattern throws InvalidRegexException from the constructor, so nothing reaches the
   * cache.
   */
  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(String regularExpressionString)
    throws InvalidRegexException
  {
    AgentNameSpecifierIgnoringDomain s = new AgentNameSpecifierIgnoringDomain(regularExpressionString);
    return getAgentNameSpecifierFromCache(s);
  }

  /**
   * Host, process and id all go in as given text; no segment is a wildcard.
   */
  private AgentNameSpecifierIgnoringDomain(String host, String process, String id) throws InvalidRegexException
  {
    super(getMatchProcessParts(host, process, id, false, false, false));
  }

  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(String host, String process, String id)
    throws InvalidRegexException
  {
    AgentNameSpecifierIgnoringDomain s = new AgentNameSpecifierIgnoringDomain(host, process, id);
    return getAgentNameSpecifierFromCache(s);
  }

  /**
   * Trace: which true gives host literal, any process, any id; which false gives any host, literal
   * process, any id. The id segment always matches anything here, so the "dummy" text never enters
   * the pattern.
   */
  private AgentNameSpecifierIgnoringDomain(boolean which, String hostOrProcess)
    throws InvalidRegexException
  {
    super(getMatchProcessParts(hostOrProcess, hostOrProcess, "dummy", !which, which, true));
  }

  /**
   * Unlike the other factories this skips the cache: each call returns a new object. It is equal
   * to, but not the same object as, the cached getEmptyAgentNameSpecifier result.
   */
  public static AgentNameSpecifierIgnoringDomain getMatchNoneAgentNameSpecifierIgnoringDomain()
  {
    try {
      return new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchNone()); } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e); }
  }

  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(boolean which, String hostOrProcess)
    throws InvalidRegexException
  {
    AgentNameSpecifierIgnoringDomain s = new AgentNameSpecifierIgnoringDomain(which, hostOrProcess);
    return getAgentNameSpecifierFromCache(s);
  }

  /**
   * Host and process are matched as given text, and the id segment matches anything.
   */
  private AgentNameSpecifierIgnoringDomain(boolean extra, String host, String process)
    throws InvalidRegexException
  {
    super(getMatchProcessParts(host, process, "dummy", false, false, true));
  }

  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(boolean extra, String host, String process)
    throws InvalidRegexException
  {
    AgentNameSpecifierIgnoringDomain s = new AgentNameSpecifierIgnoringDomain(extra, host, process);
    return getAgentNameSpecifierFromCache(s);
  }

  private AgentNameSpecifierIgnoringDomain(AgentName agentName) throws InvalidRegexException
  {
    super(getMatchProcessParts(agentName.getHost(), agentName.getProcess(), agentName.getAgentName(), false, false, false));
  }

  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName agentName)
  {
    AgentNameSpecifierIgnoringDomain s;
    try
    {
      s = new AgentNameSpecifierIgnoringDomain(agentName);
    } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e);
    }

    return getAgentNameSpecifierFromCache(s);
  }

  /**
   * One name gives a single exact-match specifier, and more names give one exact-match specifier
   * each, joined by OR. Either way the result bypasses the regex cache. An empty array takes the
   * OR branch with no members.
   */
  public static IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName[] agentNames)
  {
    if (agentNames.length == 1) return new MatchExactAgentNameSpecifierIgnoringDomain(agentNames[0]);

    Collection<IAgentNameSpecifierIgnoringDomain> specs = new ArrayList<>();
    for (AgentName agentName : agentNames) {
      specs.add(new MatchExactAgentNameSpecifierIgnoringDomain(agentName));
    }

    return new BooleanOrAgentNameSpecifierIgnoringDomain(specs.toArray(new IAgentNameSpecifierIgnoringDomain[0]));
  }

  /**
   * Each flag set to true replaces that segment of the agent name with a match-anything closure.
   */
  private AgentNameSpecifierIgnoringDomain(AgentName agentName, boolean anyHost, boolean anyProcess, boolean anyName)
    throws InvalidRegexException
  {
    super(getMatchProcessParts(agentName.getHost(), agentName.getProcess(), agentName.getAgentName(), anyHost, anyProcess, anyName));
  }

  public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName agentName, boolean anyHost, boolean anyProcess, boolean anyName)
  {
    AgentNameSpecifierIgnoringDomain s;
    try
    {
      s = new AgentNameSpecifierIgnoringDomain(agentName, anyHost, anyProcess, anyName);
    } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e);
    }

    return getAgentNameSpecifierFromCache(s);
  }

  public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService)
  {
    return this;
  }

  public String getProcessSpecifierURL()
  {
    return getPatternString();
  }

  public String getAgentNameSpecifierURL()
  {
    return getProcessSpecifierURL();
  }

  /**
   * Only the host, process and agent-name text without the domain is tested.
   */
  public boolean matchesAgentName(AgentName processToCompare)
  {
    return matches(processToCompare.getProcessURLWithoutDomain());
  }

  public ProcessSpecifierType createProcessSpecifierType()
  {
    ObjectFactory objFactory = new ObjectFactory();
    ProcessSpecifierType processSpecifierType = objFactory.createProcessSpecifierType();
    processSpecifierType.setProcessSpecifierRegExp(getPatternString());
    return processSpecifierType;
  }

  /**
   * The pattern is host, separator, process, separator, id, where each segment is either the given
   * text converted by appendConvertingEscapeSequences or a Kleene closure over all legal
   * characters. Example: host "h1", process "p", id "a" with only matchAnyProcess true gives h1,
   * separator, closure, separator, a.
   */
  protected static String getMatchProcessParts(String host, String process, String id, boolean matchAnyHost, boolean matchAnyProcess, boolean matchAnyID)
  {
    RegularExpressionBuilder builder = new RegularExpressionBuilder();

    if (matchAnyHost)
      builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
    else {
      builder.appendConvertingEscapeSequences(host);
    }

    builder.appendSegmentSeparator();

    if (matchAnyProcess)
      builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
    else {
      builder.appendConvertingEscapeSequences(process);
    }

    builder.appendSegmentSeparator();

    if (matchAnyID)
      builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
    else {
      builder.appendConvertingEscapeSequences(id);
    }
    return builder.toString();
  }

  public int hashCode()
  {
    return super.hashCode();
  }

  /**
   * Two specifiers are equal when their pattern strings are equal, however they were built.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof AgentNameSpecifierIgnoringDomain)) {
      return false;
    }

    return ((AgentNameSpecifierIgnoringDomain)o).getProcessSpecifierURL().equals(getProcessSpecifierURL());
  }

  /**
   * The input is looked up in fAnswerCache first. On a miss the superclass regex match runs and
   * its Boolean result is stored, so repeated checks of the same text skip the regex. Hits depend
   * on the input's own equals and hashCode, as with String keys.
   */
  public boolean matches(CharSequence context)
  {
    Boolean cacheAnswer = (Boolean)this.fAnswerCache.get(context);
    boolean result;
    if (cacheAnswer == null) {
      result = super.matches(context);
      cacheAnswer = result ? Boolean.TRUE : Boolean.FALSE;
      this.fAnswerCache.put(context, cacheAnswer);
    }
    else {
      result = cacheAnswer;
    }
    return result;
  }

  /**
   * Returns the cached instance for this pattern, or registers this copy when none is stored yet.
   */
  public Object readResolve() throws ObjectStreamException
  {
    return getAgentNameSpecifierFromCache(this);
  }

  /**
   * Validity is tested by building a specifier, so a valid pattern is also left in the shared
   * cache.
   */
  public static boolean isValid(String agentRegEx)
  {
    try {
      getAgentNameSpecifier(agentRegEx);
    } catch (InvalidRegexException e) {
      return false;
    }

    return true;
  }
}
