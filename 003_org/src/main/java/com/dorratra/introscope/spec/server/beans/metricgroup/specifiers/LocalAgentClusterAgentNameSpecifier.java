/*
 * Matches an agent name when a cluster service reports that agent as an agent cluster. The service
 * is only set by the direct constructor; the stream constructor reads nothing and writeExternal
 * writes nothing, so the stream form carries only the class. The URL reported for it is a fixed
 * string, and the transaction trace specifier is the instance itself, whatever service is passed
 * in.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LocalAgentClusterAgentNameSpecifier implements IAgentNameSpecifierIgnoringDomain, IConstructorExternalizable {

	private final IAgentClusterService fClusterService;

	/**
	 * Deserialized copies carry no cluster service and match no agent.
	 */
	public LocalAgentClusterAgentNameSpecifier(final ObjectInput in) {
		fClusterService = null;
	}

	public LocalAgentClusterAgentNameSpecifier(IAgentClusterService agentClusterService) {
		super();
		fClusterService = agentClusterService;
	}

	public void setCaseSensitive(boolean caseSensitive) {
	}

	public boolean matchesAgentName(AgentName processToCompare) {
		if (fClusterService == null)
			return false;
		try {
			// A ConnectionException from the service is rethrown wrapped in
			// UnexpectedExceptionError rather than being treated as a non-match.
			return fClusterService.isAgentCluster(processToCompare);
		} catch (ConnectionException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	public String getAgentNameSpecifierURL() {
		return "AllClusteredAgents";
	}

	public ProcessSpecifierType createProcessSpecifierType() {
		throw new UnimplementedException();
	}

	public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService) {
		return this;
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
	}

	public int hashCode() {
		// Every instance hashes to the same value, the hash of the class name, which stays
		// consistent with equals because equal objects always share the class.
		return getClass().getName().hashCode();
	}

	public boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final LocalAgentClusterAgentNameSpecifier other = (LocalAgentClusterAgentNameSpecifier) obj;
		if (fClusterService == null) {
			if (other.fClusterService != null)
				return false;
		} else if (!fClusterService.equals(other.fClusterService)) {
			return false;
		}
		return true;
	}
}
