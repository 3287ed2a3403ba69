/*
 * Matches an agent name only when a domain specifier and a domain-ignoring name specifier both
 * accept it, so the two act as a logical AND. Both specifiers are fixed at construction, either
 * passed in directly or read back from an ObjectInput in the same order writeExternal writes them.
 * Equality and hashing are built from the pair, so two instances holding equal specifiers are
 * interchangeable in hashed collections.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches a process name with a domain implementing the
 * IAgentNameSpecifierIgnoringDomain and an IDomainSpecifier
 */
public class CustomAgentNameSpecifier implements IAgentNameSpecifier, IConstructorExternalizable {

	private final IDomainSpecifier fDomainSpec;

	private final IAgentNameSpecifierIgnoringDomain fProcessSpec;

	/**
	 * Reads the domain specifier first and then the name specifier; this order must stay in step
	 * with writeExternal, or each cast receives the wrong object and fails.
	 */
	public CustomAgentNameSpecifier(final ObjectInput in) throws ClassNotFoundException, IOException {
		fDomainSpec = (IDomainSpecifier) in.readObject();
		fProcessSpec = (IAgentNameSpecifierIgnoringDomain) in.readObject();
	}

	public CustomAgentNameSpecifier(final IDomainSpecifier domain, final IAgentNameSpecifierIgnoringDomain process) {
		fDomainSpec = domain;
		fProcessSpec = process;
	}

	/**
	 * @see com.dorratra.introscope.spec.server.api.IAgentNameSpecifier#matchesAgentName(com.dorratra.introscope.spec.metric.AgentName)
	 */
	public boolean matchesAgentName(final AgentName agent) {
		// The && stops after the domain check, so the name specifier is only consulted for agents
		// whose domain already matched.
		if (fDomainSpec.matchesAgentName(agent) && fProcessSpec.matchesAgentName(agent))
			return true;
		else
			return false;
	}


	public String toString() {
		return new StringBuilder().append("Domain: ").append(fDomainSpec).append(", AgentName: ").append(fProcessSpec)
				.toString();
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fDomainSpec);
		out.writeObject(fProcessSpec);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both fields are dereferenced here and in equals, so neither may be null for hashing or
		// comparison to work.
		result = prime * result + fDomainSpec.hashCode();
		result = prime * result + fProcessSpec.hashCode();
		return result;
	}

	public boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final CustomAgentNameSpecifier other = (CustomAgentNameSpecifier) obj;
		if (!fDomainSpec.equals(other.fDomainSpec))
			return false;
		return fProcessSpec.equals(other.fProcessSpec);
	}



}
