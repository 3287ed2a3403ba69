/*
 * Matches domain names against a regular expression. Specifiers can be built from one agent's
 * domain, from a list of domains together with their subdomains, or from a raw pattern. These
 * factories build a candidate and pass it to getESEDomainSpecifierFromCache, which returns the
 * existing instance for the same pattern string, and readResolve does the same for deserialized
 * copies. matches remembers its result per input in fAnswerCache. The match-any and match-none
 * factories return other IDomainSpecifier classes, and the create methods produce XML binding
 * objects that hold a pattern string.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.xml.binding.DomainSpecifierType;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.org.apache.commons.collections.ReferenceMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.ObjectStreamException;

public final class DomainSpecifier extends RegExSpecifier
  implements IIsengardReadResolve, IDomainSpecifier
{
  private static final long serialVersionUID = -6317046753548021524L;
  /**
   * Shared cache from pattern string to specifier; it is read and written only inside the
   * synchronized getESEDomainSpecifierFromCache.
   */
  private static final ReferenceMap sDomainSpecCache = new ReferenceMap(0, 2);

  private final transient ConcurrentReaderHashMap fAnswerCache = new ConcurrentReaderHashMap();

  /**
   * The first instance stored for a pattern string is returned to every later caller with that
   * string. Synchronization makes concurrent callers agree on one instance.
   */
  private static synchronized DomainSpecifier getESEDomainSpecifierFromCache(DomainSpecifier likeThis)
  {
    String input = likeThis.getDomainSpecifierURL();
    DomainSpecifier answer = (DomainSpecifier)sDomainSpecCache.get(input);
    if (answer == null) {
      answer = likeThis;
      sDomainSpecCache.put(input, answer);
    }
    return answer;
  }

  public static IDomainSpecifier getMatchAnyDomainSpecifier()
  {
    return new MatchAllDomainSpecifier();
  }

  /**
   * Built as an exact-name match on a fixed sentence rather than as a regex.
   */
  public static IDomainSpecifier getMatchNoneDomainSpecifier()
  {
    return new MatchExactDomainSpecifier("Man, I doubt anyone will give a domain this exact name..");
  }

  public static DomainSpecifierType createMatchAllDomainSpecifierType()
  {
    return createDomainSpecifierType(RegularExpressionBuilder.getMatchAny());
  }

  public static DomainSpecifierType createDomainSpecifierType(String regex)
  {
    DomainSpecifierType domainSpec = new DomainSpecifierType();
    domainSpec.setDomainSpecifierRegExp(regex);
    return domainSpec;
  }

  public static DomainSpecifierType createMatchNoneDomainSpecifierType()
  {
    return createDomainSpecifierType(RegularExpressionBuilder.getMatchNone());
  }

  static DomainSpecifier getDomainSpecifier(AgentName agentName)
  {
    return getDomainSpecifier(agentName, false);
  }

  /**
   * When exactMatch is false the pattern is the agent's domain converted by getMatchDomainName.
   * When it is true the pattern is the match-any pattern. The one-argument overload passes false,
   * so it matches the agent's own domain.
   */
  static DomainSpecifier getDomainSpecifier(AgentName agentName, boolean exactMatch)
  {
    String regex = !exactMatch ? getMatchDomainName(agentName.getDomain()) : RegularExpressionBuilder.getMatchAny();
    DomainSpecifier s;
    try
    {
      s = new DomainSpecifier(regex);
    } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e);
    }
    return getESEDomainSpecifierFromCache(s);
  }

  public static DomainSpecifier getDomainSpecifier(String regularExpressionString)
    throws InvalidRegexException
  {
    DomainSpecifier s = new DomainSpecifier(regularExpressionString);
    return getESEDomainSpecifierFromCache(s);
  }

  public static DomainSpecifier getVisibleDomainSpecifier(IDomain[] domains)
  {
    return getDomainBasedESEDomainSpecifier(domains, true);
  }

  public static DomainSpecifier getVisibleDomainSpecifier(IDomain domain) {
    return getDomainBasedESEDomainSpecifier(new IDomain[] { domain }, true);
  }

  /**
   * For each domain this builds either its full name alone or, with includeSubdomains, its full
   * name OR the full name followed by "/" and a Kleene closure. All the per-domain patterns are
   * then joined by OR. Example: domains "A" and "B" with subdomains give (A or A/ followed by any
   * text) or (B or B/ followed by any text).
   */
  private static DomainSpecifier getDomainBasedESEDomainSpecifier(IDomain[] domains, boolean includeSubdomains)
  {
    String[] regexes = new String[domains.length];
    for (int i = 0; i < domains.length; i++) {
      RegularExpressionBuilder domainRegex = new RegularExpressionBuilder();
      domainRegex.appendConvertingEscapeSequences(domains[i].IDomain_getFullName());
      if (includeSubdomains) {
        RegularExpressionBuilder subdomainRegex = new RegularExpressionBuilder();
        subdomainRegex.appendConvertingEscapeSequences(domains[i].IDomain_getFullName());
        subdomainRegex.appendConvertingEscapeSequences("/");
        subdomainRegex.appendKleeneClosure(".");
        regexes[i] = RegularExpressionBuilder.or(domainRegex.toString(), subdomainRegex.toString()).toString();
      } else {
        regexes[i] = domainRegex.toString();
      }
    }
    RegularExpressionBuilder fullRegex = RegularExpressionBuilder.or(regexes);
    DomainSpecifier s;
    try
    {
      s = new DomainSpecifier(fullRegex.toString());
    } catch (InvalidRegexException e) {
    	throw new UnexpectedExceptionError(e);
    }
    return getESEDomainSpecifierFromCache(s);
  }

  public DomainSpecifier()
  {
  }

  private DomainSpecifier(String regularExpressionString)
    throws InvalidRegexException
  {
    super(regularExpressionString);
  }

  public String getDomainSpecifierURL()
  {
    return getPatternString();
  }

  /**
   * Only the agent's domain part is tested.
   */
  public boolean matchesAgentName(AgentName processToCompare)
  {
    return matches(processToCompare.getDomain());
  }

  public boolean matchesDomain(String domainName)
  {
    return matches(domainName);
  }

  public DomainSpecifierType createDomainSpecifierType()
  {
    return createDomainSpecifierType(getPatternString());
  }

  public int hashCode()
  {
    return super.hashCode();
  }

  /**
   * Two specifiers are equal when their pattern strings are equal.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof DomainSpecifier)) {
      return false;
    }

    return ((DomainSpecifier)o).getDomainSpecifierURL().equals(getDomainSpecifierURL());
  }

  /**
   * The domain name is turned into a pattern with appendConvertingEscapeSequences, the same step
   * used for the literal segments of the agent specifier.
   */
  private static String getMatchDomainName(String domainName)
  {
    RegularExpressionBuilder builder = new RegularExpressionBuilder();
    builder.appendConvertingEscapeSequences(domainName);
    return builder.toString();
  }

  /**
   * fAnswerCache is checked first. On a miss the superclass regex match runs and its result is
   * stored, so repeated checks of one domain name skip the regex.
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
   * Swaps a deserialized copy for the cached instance with the same pattern, or registers this
   * copy when none is stored yet.
   */
  public Object readResolve() throws ObjectStreamException
  {
    return getESEDomainSpecifierFromCache(this);
  }
}
