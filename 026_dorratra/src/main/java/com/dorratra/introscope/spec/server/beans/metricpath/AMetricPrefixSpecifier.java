/*
 * Builds a metric prefix matcher from three parts: a domain specifier and an agent name specifier
 * that together decide whether an agent qualifies, plus an agent-level prefix specifier. Matching
 * a full prefix first checks the agent name, then takes the agent-level matches and turns them
 * back into full prefixes. The three parts are written to and read from a stream in a fixed order,
 * and only they decide equality and hashing.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AMetricPrefixSpecifier implements IMetricPrefixSpecifier, IConstructorExternalizable {
	private final IDomainSpecifier fDomainSpecifier;
	private final IAgentNameSpecifierIgnoringDomain fAgentNameSpecifierIgnoringDomain;
	private final IAgentMetricPrefixSpecifier fAgentMetricPrefixSpecifier;
	
	/**
	 * Reads the parts in the same order writeExternal writes them: domain, agent name, agent
	 * prefix. Changing either order breaks round-tripping.
	 */
	public AMetricPrefixSpecifier( ObjectInput spec) throws ClassNotFoundException, IOException {
		this(
			(IDomainSpecifier) spec.readObject(),
			(IAgentNameSpecifierIgnoringDomain) spec.readObject(),
			(IAgentMetricPrefixSpecifier) spec.readObject()
		);
	}

	public AMetricPrefixSpecifier(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain agentNameSpecifierIgnoringDomain,
			IAgentMetricPrefixSpecifier agentMetricPrefixSpecifier) {
		fDomainSpecifier = domainSpecifier;
		fAgentNameSpecifierIgnoringDomain = agentNameSpecifierIgnoringDomain;
		fAgentMetricPrefixSpecifier = agentMetricPrefixSpecifier;
	}

	public IDomainSpecifier getDomainSpecifier() {
		return fDomainSpecifier;
	}

	/* inheritDoc */
	public MetricPrefix[] getMatchingMetricPrefixes( MetricPrefix prefix) {
		// An agent that fails the domain or name test gets an empty array rather than null, so
		// callers can loop over the result directly.
		if ( !matchesAgentName( prefix.getAgentName())) {
			return new MetricPrefix[ 0];
		}

		// This class does not define getMatchingAgentMetricPrefixes, so the concrete subclass
		// decides which agent-level paths match. Each one is then paired with the original agent
		// name.
		AgentMetricPrefix[] matchingAgentPrefixes =
			getMatchingAgentMetricPrefixes( prefix.getAgentMetricPrefix());
		MetricPrefix[] matchingMetricPrefixes =
			MetricPrefix.getMetricPrefixes( prefix.getAgentName(), matchingAgentPrefixes);
		return matchingMetricPrefixes;
	}
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain(){
		return fAgentNameSpecifierIgnoringDomain;
	}
	
	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier(){
		return fAgentMetricPrefixSpecifier;
	}
	/* inheritDoc */
	public boolean matchesAgentName(AgentName agentName){
		// Both tests must pass, and the agent name specifier is only asked when the domain
		// matches.
		if ( fDomainSpecifier.matchesAgentName( agentName)) {
			if ( fAgentNameSpecifierIgnoringDomain.matchesAgentName( agentName)) {
				return true;
			}
		}
		return false;
	}
	


	/* @inheritDoc */
	public boolean equals( Object obj) {
		if ( obj == this) {
			return true;
		}
		
		if ( obj == null) {
			return false;
		}

		if ( getClass() != obj.getClass()) {
			return false;
		}

		AMetricPrefixSpecifier that = (AMetricPrefixSpecifier) obj;

		// equals and hashCode use the fields without null checks, so all three parts must be
		// non-null.
		if ( !fAgentMetricPrefixSpecifier.equals( that.fAgentMetricPrefixSpecifier)) {
			return false;
		}

		if ( !fAgentNameSpecifierIgnoringDomain.equals( that.fAgentNameSpecifierIgnoringDomain)) {
			return false;
		}

		if ( !fDomainSpecifier.equals( that.fDomainSpecifier)) {
			return false;
		}

		return true;
	}

	/* @inheritDoc */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For part hashes a, b and c this works out to 29791 + 961*a + 31*b + c, wrapping on
		// overflow, over the same fields that equals compares.
		result = prime * result + fAgentMetricPrefixSpecifier.hashCode();
		result = prime * result + fAgentNameSpecifierIgnoringDomain.hashCode();
		result = prime * result + fDomainSpecifier.hashCode();
		return result;
	}
	public void writeExternal(ObjectOutput spec) throws IOException {
		spec.writeObject(fDomainSpecifier);
		spec.writeObject(fAgentNameSpecifierIgnoringDomain);
		spec.writeObject(fAgentMetricPrefixSpecifier);
	}






}
