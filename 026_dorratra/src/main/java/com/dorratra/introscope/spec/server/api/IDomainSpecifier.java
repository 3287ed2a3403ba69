package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.xml.binding.DomainSpecifierType;

/**
 * Selects domains, and the agents belonging to them.
 *
 */
public interface IDomainSpecifier {	

	/**
	 * Sets whether or not the {@link IDomainSpecifier} will compare strings in a case-sensitive manner
	 * @param caseSensitive true if matching will be done in a case-sensitive manner
	 */
	public void setCaseSensitive(boolean caseSensitive);

	/**
	 * Tests whether a domain matches this specifier
	 * @param domainName the domain name to test (expected in {@link ParsedDomainName} form)
	 * @return true if this domain specifier matches the given domain name
	 */
	public boolean matchesDomain(String domainName);

	/**
	 * Tests whether an {@link AgentName} is related to a domain on this {@link IDomainSpecifier}.  This specifier matches the agent name
	 * if it belongs to a domain which this specifier matches.
	 * @param agentName the agent name to test
	 * @return true if the domain of <tt>agentName</tt> matches this domain specifier.
	 */
	public boolean matchesAgentName(AgentName agentName);

	/**
	 * Gets the URL value for this object, suitable for use in a URL as the agent
	 * specifier.
	 */
	public String getDomainSpecifierURL();
	
	/**
	 * Creates the xmlbeans {@link DomainSpecifierType} for this specifier.
	 */
	public DomainSpecifierType createDomainSpecifierType();
	
}
