/*
 * Matches an agent name by its process URL without the domain, so agents whose names differ only
 * in domain match each other. The name is supplied through the one-argument constructor, or by
 * readExternal after the public no-argument constructor that Externalizable requires, and is
 * written and read as a single object. Transaction trace lookups ask an agent cluster service for
 * a cluster expression and keep this specifier when none is available.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchExactAgentNameSpecifierIgnoringDomain implements IAgentNameSpecifierIgnoringDomain, Externalizable {

	private static final long serialVersionUID = -440902216294790506L;

	private AgentName fAgentName;

	public MatchExactAgentNameSpecifierIgnoringDomain() {
	}

	public MatchExactAgentNameSpecifierIgnoringDomain(AgentName process) {
		super();
		fAgentName = process;
	}

	public AgentName getAgentName() {
		return fAgentName;
	}

	public String toString() {
		return new StringBuilder().append("exact: ").append(fAgentName).toString();
	}

	public boolean matchesAgentName(AgentName processToCompare) {
		// Compares the domain-free process URL strings with equals, so the match is
		// case-sensitive, and both the stored and the given name must be non-null.
		return fAgentName.getProcessURLWithoutDomain().equals( processToCompare.getProcessURLWithoutDomain() );
	}

	public void setCaseSensitive(boolean caseSensitive) {
		Assertion.unimplemented( Messages.getString("MatchExactAgentNameSpecifierIgnoringDomain.ClassCaseSensitivityError_Log") ); //$NON-NLS-1$
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fAgentName);
	}

	public String getAgentNameSpecifierURL() {
		// Returns the full process URL including the domain, even though matching ignores the
		// domain.
		return fAgentName.getProcessURL();
	}

	public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService) {
		IAgentNameSpecifierIgnoringDomain agentSpec;
		try {
			// A ConnectionException or a null result leaves this specifier in use.
			agentSpec = agentClusterService.getAgentClusterAgentExpression( fAgentName );
		} catch (ConnectionException e) {
			return this;
		}
		if ( agentSpec == null )
			return this;
		return agentSpec;
	}

	public ProcessSpecifierType createProcessSpecifierType() {
		final AgentNameSpecifierIgnoringDomain spec = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier( fAgentName );
		return spec.createProcessSpecifierType();
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		fAgentName = (AgentName) in.readObject();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		if ( obj == this )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		final MatchExactAgentNameSpecifierIgnoringDomain other = (MatchExactAgentNameSpecifierIgnoringDomain) obj;
		// Equality uses the whole AgentName, domain included, so two specifiers that match the
		// same agents can still be unequal.
		return fAgentName.equals( other.fAgentName );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fAgentName.hashCode();
	}

}
