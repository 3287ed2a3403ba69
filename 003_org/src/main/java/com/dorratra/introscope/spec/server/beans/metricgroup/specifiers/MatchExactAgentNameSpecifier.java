/*
 * Matches an agent name only when it is the same AgentName object as the stored one, and exposes
 * that name for URLs, process specifier types and transaction trace lookups. The stored name is
 * set by the one-argument constructor, or by readExternal after the public no-argument constructor
 * that Externalizable requires. For transaction traces it asks an agent cluster service for a
 * replacement expression and falls back to itself when none is available.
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

public class MatchExactAgentNameSpecifier implements IAgentNameSpecifierIgnoringDomain, Externalizable {

	private static final long serialVersionUID = -440902216294790506L;

	private AgentName fAgentName;

	public MatchExactAgentNameSpecifier() {
	}

	public MatchExactAgentNameSpecifier(AgentName process) {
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
		// This is a reference comparison, while equals compares names with AgentName.equals, so
		// two equal specifiers holding distinct but equal names match different objects.
		if ( fAgentName == processToCompare )
			return true;
		else
			return false;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		Assertion.unimplemented( Messages.getString("MatchExactAgentNameSpecifier.ClassCaseSensitivityError_Log") ); //$NON-NLS-1$
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fAgentName);
	}

	public String getAgentNameSpecifierURL() {
		return fAgentName.getProcessURL();
	}

	public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService) {
		IAgentNameSpecifierIgnoringDomain agentSpec;
		try {
			// Either a ConnectionException or a null answer from the service makes the method
			// return this specifier unchanged.
			agentSpec = agentClusterService.getAgentClusterAgentExpression( fAgentName );
		} catch (ConnectionException e) {
			return this;
		}
		if ( agentSpec == null )
			return this;
		return agentSpec;
	}

	public ProcessSpecifierType createProcessSpecifierType() {
		// Builds the process specifier type by delegating to the specifier that
		// AgentNameSpecifierIgnoringDomain returns for the stored name.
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
		final MatchExactAgentNameSpecifier other = (MatchExactAgentNameSpecifier) obj;
		return fAgentName.equals( other.fAgentName );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fAgentName.hashCode();
	}

}
