/*
 * Matches agents with a regular expression over the domain-free process URL, built from host,
 * process and agent-name segments. Most public factories build a candidate and pass it through a
 * shared static cache keyed by pattern string, so equal patterns yield one shared instance while
 * it is still referenced; deserialization goes through the same cache via readResolve. Each
 * instance also memoizes match results per input in its own concurrent map. getMatchProcessParts
 * builds the pattern as three separated segments, each either an escaped literal or a closure over
 * all legal characters. For arrays of names, exact-match specifiers are built instead and joined
 * with OR when there is more than one.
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
													implements IIsengardReadResolve,
															   IAgentNameSpecifierIgnoringDomain
{
	
	private static final long serialVersionUID = -4263371729628810777L;

	// hard keys, weak values
	private static final ReferenceMap sProcessSpecCache = new ReferenceMap(0, 2);
	
	/**
	 * One memo per instance with no eviction, so it grows with each distinct input text. Being
	 * transient, it is not part of the serialized state.
	 */
	private final transient ConcurrentReaderHashMap fAnswerCache = new ConcurrentReaderHashMap();
	
	/**
	 * Returns the instance already stored under the same pattern string, or stores and returns the
	 * candidate. The first object registered wins and later candidates are dropped, so callers
	 * must use the returned object, not the one they built.
	 */
	private static synchronized AgentNameSpecifierIgnoringDomain getAgentNameSpecifierFromCache(AgentNameSpecifierIgnoringDomain likeThis)
	{
		String input = likeThis.getProcessSpecifierURL();
		AgentNameSpecifierIgnoringDomain answer;

		answer = (AgentNameSpecifierIgnoringDomain)sProcessSpecCache.get(input);
		if (answer == null)
		{
			answer = likeThis;
			sProcessSpecCache.put(input, answer);
		}
		return answer;
	}

	/**
	 * Both flags are passed as "match any" arguments to getMatchProcessParts, so kIsProcessName
	 * (false) means "use the literal segment".
	 */
	public static final boolean kIsHostName = true;
	public static final boolean kIsProcessName = ! kIsHostName;
	
	public AgentNameSpecifierIgnoringDomain()
	{ 
		super();
	}
	
	
	/**
	 * The match-any pattern goes through the cache. A pattern error from the builder surfaces as
	 * UnexpectedExceptionError, not as a checked exception.
	 */
	public static AgentNameSpecifierIgnoringDomain getMatchAnyAgentNameSpecifier()
	{
		AgentNameSpecifierIgnoringDomain s;

		try
		{
			s = new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchAny());
		}
		catch (InvalidRegexException e)
		{
			throw new UnexpectedExceptionError(e); // should never happen
		}
		return getAgentNameSpecifierFromCache(s);
	}
	
	public static AgentNameSpecifierIgnoringDomain getEmptyAgentNameSpecifier()
	{
		AgentNameSpecifierIgnoringDomain s;

		try
		{
			s = new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchNone());
		}
		catch (InvalidRegexException e)
		{
			throw new UnexpectedExceptionError(e); // should never happen
		}
		
		return getAgentNameSpecifierFromCache(s);
	}

	private AgentNameSpecifierIgnoringDomain(String regularExpressionString) throws InvalidRegexException
	{
		super(regularExpressionString);
	}
	
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(String regularExpressionString) throws InvalidRegexException
	{
		AgentNameSpecifierIgnoringDomain s;

		s = new AgentNameSpecifierIgnoringDomain(regularExpressionString);
		return getAgentNameSpecifierFromCache(s);
	}

	
	
	private AgentNameSpecifierIgnoringDomain(String host, String process, String id) throws InvalidRegexException
	{
		// All three flags are false, so host, process and id become escaped literals.
		super(getMatchProcessParts(host, process, id, kIsProcessName, kIsProcessName, kIsProcessName));
	}
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(String host, String process, String id) throws InvalidRegexException
	{
		AgentNameSpecifierIgnoringDomain s;

		s = new AgentNameSpecifierIgnoringDomain(host,process,id);
		return getAgentNameSpecifierFromCache(s);
	}

	
	/**
	 * The agent-name segment is always a closure, so "dummy" never reaches the pattern. With which
	 * = kIsHostName, host "web1" gives a literal host segment and open process and id segments;
	 * with which false, the host is open and "web1" becomes the literal process segment.
	 */
	private AgentNameSpecifierIgnoringDomain(boolean which, String hostOrProcess) throws InvalidRegexException
	{
		// THIS CONSTRUCTOR CONSTRUCTS A BRAND NEW SPECIFIER: it doesn't go through the cache
		super(getMatchProcessParts(
								   hostOrProcess,
								   hostOrProcess,
								   "dummy",  // the agent name is not used when matching everything
								   ! which, 
								   which, 
								   true
			));
	}
	
	/**
	 * Unlike getEmptyAgentNameSpecifier, which returns the shared cached match-none instance, each
	 * call here yields a distinct object.
	 */
	public static AgentNameSpecifierIgnoringDomain getMatchNoneAgentNameSpecifierIgnoringDomain()
	{
	  // builds a brand new specifier: it doesn't go through the cache
	    try
        {
            return new AgentNameSpecifierIgnoringDomain(RegularExpressionBuilder.getMatchNone());
        }
        catch (InvalidRegexException e)
        {
       	 throw new UnexpectedExceptionError(e); // should never happen
        }
	}
	
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(boolean which, String hostOrProcess) throws InvalidRegexException
	{
		AgentNameSpecifierIgnoringDomain s;

		s = new AgentNameSpecifierIgnoringDomain(which,hostOrProcess);
		return getAgentNameSpecifierFromCache(s);
	}
	
	/**
	 * extra is never read; host and process are literal and the id segment matches anything.
	 */
	private AgentNameSpecifierIgnoringDomain(boolean extra, String host, String process) throws InvalidRegexException
	{
		// THIS CONSTRUCTOR CONSTRUCTS A BRAND NEW SPECIFIER: it doesn't go through the cache
		super(getMatchProcessParts(
								   host,
								   process,
								   "dummy",  // the agent name is not used when host or process match
								   kIsProcessName, 
								   kIsProcessName, 
								   true
			));
		
	}
	
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(boolean extra, String host, String process) throws InvalidRegexException
	{
		AgentNameSpecifierIgnoringDomain s;

		s = new AgentNameSpecifierIgnoringDomain(extra,host,process);
		return getAgentNameSpecifierFromCache(s);
	}
	
	/**
	 * Every segment is literal, so only an agent with exactly this host, process and agent name
	 * matches, after escaping.
	 */
	private AgentNameSpecifierIgnoringDomain(AgentName agentName) throws InvalidRegexException
	{
		super(getMatchProcessParts(agentName.getHost(),
								   agentName.getProcess(),
								   agentName.getAgentName(),
								   kIsProcessName, 
								   kIsProcessName, 
								   kIsProcessName
			));	
	}
	
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName agentName)
	{
		AgentNameSpecifierIgnoringDomain s;
		try
		{
			s = new AgentNameSpecifierIgnoringDomain(agentName);
		}
		catch (InvalidRegexException e)
		{
			throw new UnexpectedExceptionError(e); // should never happen
		}
		return getAgentNameSpecifierFromCache(s);
	}
	
	/**
	 * These results bypass the cache and are different classes. One name gives a single exact
	 * matcher, and several names give an OR of exact matchers.
	 */
	public static IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName[]agentNames)
	{
		if(agentNames.length==1) {
			return new MatchExactAgentNameSpecifierIgnoringDomain(agentNames[0]);
		}
		
		Collection<IAgentNameSpecifierIgnoringDomain> specs = new ArrayList<IAgentNameSpecifierIgnoringDomain>();
		for(AgentName agentName : agentNames) {
			specs.add(new MatchExactAgentNameSpecifierIgnoringDomain(agentName));
		}

		return new BooleanOrAgentNameSpecifierIgnoringDomain(
			specs.toArray(new IAgentNameSpecifierIgnoringDomain[0])
			);
	}
	
	
	
	private AgentNameSpecifierIgnoringDomain(AgentName agentName, boolean anyHost, boolean anyProcess, boolean anyName) throws InvalidRegexException
	{
		super(getMatchProcessParts(agentName.getHost(),
								   agentName.getProcess(),
								   agentName.getAgentName(),
								   anyHost, 
								   anyProcess, 
								   anyName
			));				
	}
	
	public static AgentNameSpecifierIgnoringDomain getAgentNameSpecifier(AgentName agentName, boolean anyHost, boolean anyProcess, boolean anyName)
	{
		AgentNameSpecifierIgnoringDomain s;
		try
		{
			s = new AgentNameSpecifierIgnoringDomain(agentName, anyHost, anyProcess, anyName);
		}
		catch (InvalidRegexException e)
		{
			throw new UnexpectedExceptionError(e); // should never happen
		}
		return getAgentNameSpecifierFromCache(s);
	}
	

	/**
	 * Returns this specifier itself whatever cluster service is passed.
	 */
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
	 * Only the domain-free URL is tested, so the agent's domain never affects the result.
	 */
	public boolean matchesAgentName(AgentName processToCompare)
	{
	    return matches(processToCompare.getProcessURLWithoutDomain());
	}

	/**
	 * Converts this specifier to a JAXB-generated <code>ProcessSpecifierType</code>,
	 * carrying its regular expression.
	 * 
	 * @return a <code>ProcessSpecifierType</code> object holding this specifier's pattern.
	 */
	public ProcessSpecifierType createProcessSpecifierType() {
        ObjectFactory objFactory = new ObjectFactory();
        ProcessSpecifierType processSpecifierType = objFactory.createProcessSpecifierType();
        
        processSpecifierType.setProcessSpecifierRegExp(getPatternString());

        return processSpecifierType;
    }

	
	/**
	 * Example: host "h", process "p", id "a" with flags false, true, false give escaped "h",
	 * separator, closure, separator, escaped "a". Literal text is escaped, so its special
	 * characters match themselves.
	 */
	protected static String getMatchProcessParts(String host, String process, String id, boolean matchAnyHost, boolean matchAnyProcess, boolean matchAnyID)
	{
		String result;

		RegularExpressionBuilder builder = 	new RegularExpressionBuilder();

		if (matchAnyHost)
			builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
		else
			builder.appendConvertingEscapeSequences(host);

		builder.appendSegmentSeparator();

		if (matchAnyProcess)
			builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
		else
			builder.appendConvertingEscapeSequences(process);

		builder.appendSegmentSeparator();

		if (matchAnyID)
			builder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersExpression());
		else
			builder.appendConvertingEscapeSequences(id);
		
		
		result = builder.toString();
		return result;
	}
	
	public int hashCode()
	{
		return super.hashCode();
	}
	
	/**
	 * Two specifiers are equal when their pattern strings are equal, which is the same key the
	 * cache uses.
	 */
	public boolean equals(Object o)
	{
		if (! (o instanceof AgentNameSpecifierIgnoringDomain))
			return false;
		return ((AgentNameSpecifierIgnoringDomain)o).getProcessSpecifierURL().equals(
		        this.getProcessSpecifierURL());
	}
	
	/**
	 * Lookup and store are not atomic: two threads can both miss, both compute and both store, and
	 * the later put simply replaces the earlier entry.
	 */
	public boolean matches(CharSequence context)
	{
		// answers are cached per context
		Boolean cacheAnswer;
		boolean result;
		
		cacheAnswer = (Boolean)fAnswerCache.get(context);
		if (cacheAnswer == null)
		{
			result = super.matches(context);
			cacheAnswer = result ? Boolean.TRUE : Boolean.FALSE;
			fAnswerCache.put(context, cacheAnswer);
		}
		else
		{
			result = cacheAnswer.booleanValue();
		}
		
		return result;
	}

	/**
	 * Swaps a freshly deserialized object for the cached instance with the same pattern, or
	 * registers this object if there is none, so equal patterns share one instance again.
	 */
	public Object readResolve() throws ObjectStreamException
	{
		return getAgentNameSpecifierFromCache(this);
	}
	
	/**
	 * Validity is tested by building a specifier. As a side effect, a valid pattern is placed in
	 * the shared cache.
	 */
	public static boolean isValid(String agentRegEx) {
		try {
			AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentRegEx);
			return true;
		} catch(InvalidRegexException ire) {
			return false;
		}
	}

}
