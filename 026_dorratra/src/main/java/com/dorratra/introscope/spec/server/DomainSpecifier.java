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

public final class DomainSpecifier extends RegExSpecifier implements IIsengardReadResolve, IDomainSpecifier
{
	private static final long serialVersionUID = -6317046753548021524L;

	/**
	 * Hard keys and weak values mean an entry lasts only while some specifier for that pattern is
	 * strongly reachable elsewhere.
	 */
	private static final ReferenceMap sDomainSpecCache = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);
	
	/**
	 * Per-instance match answers keyed by input. The field is transient, so the answers are not
	 * serialized.
	 */
	private final transient ConcurrentReaderHashMap fAnswerCache = new ConcurrentReaderHashMap();

	
	/**
	 * @param likeThis
	 * @return the cached specifier with the same pattern, or likeThis if none is cached yet.
	 */
	private static synchronized DomainSpecifier getESEDomainSpecifierFromCache(DomainSpecifier likeThis)
	{
		// Synchronized so the lookup and put happen as one step. The first instance for a pattern
		// wins, and later equal ones are dropped in favour of it and its answer cache.
		final String input = likeThis.getDomainSpecifierURL();
		DomainSpecifier answer = (DomainSpecifier)sDomainSpecCache.get(input);
		
		if (answer == null)
		{
			answer = likeThis;
			sDomainSpecCache.put(input, answer);
		}
		
		return answer;
	}
	
	/**
	 * @return Returns a specifier that matches all domain names.
	 */
	public static IDomainSpecifier getMatchAnyDomainSpecifier()
	{
		// A new instance is returned on each call.
		return new MatchAllDomainSpecifier();
	}
	
	/**
	 * @return Returns a domain specifier that matches no domain names.
	 */
	public static IDomainSpecifier getMatchNoneDomainSpecifier()
	{
		// Matches only a domain with exactly this literal name.
		return new MatchExactDomainSpecifier("Man, I doubt anyone will give a domain this exact name.."); //$NON-NLS-1$
	}
	
	/**
	 * @return A new domain specifier type that matches all that could potentially be matched.
	 */
	public static DomainSpecifierType createMatchAllDomainSpecifierType()
	{		
		return createDomainSpecifierType(RegularExpressionBuilder.getMatchAny());
	}

	
	/**
	 * @param regex the regex to use.
	 * @return a domainspecifier
	 */
	public static DomainSpecifierType createDomainSpecifierType(String regex)
	{
		final DomainSpecifierType domainSpec = new DomainSpecifierType();
		domainSpec.setDomainSpecifierRegExp(regex);
		return domainSpec;
	}
	
	/**
	 * @return A new domain specifier type that matches none of potentially be matched.
	 */
	public static DomainSpecifierType createMatchNoneDomainSpecifierType()
	{		
		return createDomainSpecifierType(RegularExpressionBuilder.getMatchNone());
	}

	/**
	 * @param agentName
	 * @return Returns a process specifier that will match the given agent.
	 */
	static DomainSpecifier getDomainSpecifier(final AgentName agentName)
	{
		return getDomainSpecifier(agentName, false);
	}

	/**
	 * @param agentName
	 * @param exactMatch
	 * @return Returns a specifier for the agent's domain, or one that matches any domain when exactMatch is set.
	 */
	static DomainSpecifier getDomainSpecifier(final AgentName agentName, final boolean exactMatch)
	{
		// When exactMatch is false, the regex is built from the agent's domain name. When it is
		// true, the regex matches any domain.
		final String regex = !exactMatch ? getMatchDomainName(agentName.getDomain()) : RegularExpressionBuilder.getMatchAny();
		final DomainSpecifier s;
		try
		{
			s = new DomainSpecifier(regex);
		} catch (InvalidRegexException e)
		{
			// Regexes built here are treated as always valid, so a failure is rethrown as an
			// unchecked error.
			throw new UnexpectedExceptionError(e);
		}
		
		return getESEDomainSpecifierFromCache(s);
	}




	/**
	 * @param regularExpressionString
	 * @return Returns an ESE domain specifier with the given string (the string is treated
	 * as a simple regular expression, so be careful).
	 * @throws InvalidRegexException 
	 */
	public static DomainSpecifier getDomainSpecifier(final String regularExpressionString) throws InvalidRegexException
	{
		// Construction throws before the cache is touched, so an invalid pattern never enters the
		// cache.
		final DomainSpecifier s = new DomainSpecifier(regularExpressionString);
		return getESEDomainSpecifierFromCache(s);
	}




	/**
	 * @param domains
	 * @return Returns an ESE domain specifier which matches the specified domains and subdomains.
	 */
	public static DomainSpecifier getVisibleDomainSpecifier(final IDomain[] domains)
	{
		return getDomainBasedESEDomainSpecifier(domains, true); 
	}


	/**
	 * @param domain 
	 * @return a domain specifier for a collector domain.
	 */
	public static DomainSpecifier getVisibleDomainSpecifier(final IDomain domain)
	{
		return getDomainBasedESEDomainSpecifier(new IDomain[]{domain}, true);
	}
	
	
	//Returns a domain based ESE domain specifier.
	private static DomainSpecifier getDomainBasedESEDomainSpecifier(final IDomain[] domains, 
			final boolean includeSubdomains)
	{
		// With subdomains, each domain becomes its name or its name followed by a slash and a
		// closure over ".". For example, "Prod" covers "Prod" and "Prod/East". All domains are
		// then or-ed into one regex.
		String regexes[] = new String[domains.length];
		
		for(int i = 0; i < domains.length; i++)
		{
			final RegularExpressionBuilder domainRegex = new RegularExpressionBuilder();
			domainRegex.appendConvertingEscapeSequences(domains[i].IDomain_getFullName());
			
			if(includeSubdomains)
			{
				final RegularExpressionBuilder subdomainRegex = new RegularExpressionBuilder();
				subdomainRegex.appendConvertingEscapeSequences(domains[i].IDomain_getFullName());
				subdomainRegex.appendConvertingEscapeSequences("/"); //$NON-NLS-1$
				subdomainRegex.appendKleeneClosure("."); //$NON-NLS-1$
				regexes[i] = RegularExpressionBuilder.or(domainRegex.toString(), subdomainRegex.toString()).toString();
			}
			else
			{
				regexes[i] = domainRegex.toString();
			}
		}
		
		final RegularExpressionBuilder fullRegex = RegularExpressionBuilder.or(regexes);
		final DomainSpecifier s;
		try
		{
			s = new DomainSpecifier(fullRegex.toString());
		} catch (InvalidRegexException e)
		{
			throw new UnexpectedExceptionError(e);
		}
		
		return getESEDomainSpecifierFromCache(s);
	}




	/** 
	 * For serialization. Don't use.
	 */
	public DomainSpecifier()
	{
		//no data
	}




	/**
	 * @param regularExpressionString
	 * @throws InvalidRegexException 
	 */
	private DomainSpecifier(final String regularExpressionString) throws InvalidRegexException
	{
		super(regularExpressionString);
	}




	/**
	 * @see com.dorratra.introscope.spec.server.api.IDomainSpecifier#getDomainSpecifierURL()
	 */
	public String getDomainSpecifierURL()
	{
		return getPatternString();
	}




	/** 
	 * @see com.dorratra.introscope.spec.server.api.IDomainSpecifier#matchesAgentName(com.dorratra.introscope.spec.metric.AgentName)
	 */
	public boolean matchesAgentName(final AgentName processToCompare)
	{
		return matches(processToCompare.getDomain());
	}




	/**
	 * @see com.dorratra.introscope.spec.server.api.IDomainSpecifier#matchesDomain(java.lang.String)
	 */
	public boolean matchesDomain(String domainName)
	{
		return matches(domainName);
	}




	/**
	 * @see com.dorratra.introscope.spec.server.api.IDomainSpecifier#createDomainSpecifierType()
	 */
	public DomainSpecifierType createDomainSpecifierType()
	{
		return createDomainSpecifierType(getPatternString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return super.hashCode();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object o)
	{
		if(!(o instanceof DomainSpecifier))
			return false;
		
		// Equality is by pattern string alone.
		return ((DomainSpecifier)o).getDomainSpecifierURL().equals(getDomainSpecifierURL());
	}




	/**
	 * @param domainName
	 * @return a regular expression that will match the given domain name.
	 */
	private static String getMatchDomainName(final String domainName)
	{
		final RegularExpressionBuilder builder = new RegularExpressionBuilder();
		builder.appendConvertingEscapeSequences(domainName);
		return builder.toString();
	}
	
	/** 
	 * @see com.dorratra.introscope.spec.server.RegExSpecifier#matches(java.lang.CharSequence)
	 */
	public boolean matches(CharSequence context)
	{
		
		// The answer for a given input never changes, so it is cached per input.
		final Boolean cacheAnswer = (Boolean)fAnswerCache.get(context);
		final boolean result;
		if(cacheAnswer == null)
		{
			result = super.matches(context);
			// Two threads may both compute and store an answer for the same input. This is
			// harmless, because the answer depends only on the input.
			fAnswerCache.put(context, result ? Boolean.TRUE : Boolean.FALSE);
		}
		else
		{
			result = cacheAnswer;
		}
		
		return result;
	}
	
	public Object readResolve() throws ObjectStreamException
	{
		// After deserialization, the cached instance for the same pattern is returned. If none is
		// cached, this instance becomes the cached one.
		return DomainSpecifier.getESEDomainSpecifierFromCache(this);
	}
}
