/*
 * Holds what is known about one resource on one agent instance: the agent name, the resource
 * prefix, a reporting state and three flags (shutoff, data available, known to the current agent).
 * Most constructors start from the private copy constructor and then overwrite one group of
 * fields, so a change of state is made by building a new object; setAgent is the only method that
 * changes a field in place. matchClass hands out a matcher whose equality depends only on the
 * agent and resource, not the state or flags. writeExternal and readExternal must handle the six
 * fields in the same order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;

/**
 * Intrinsics for a resource on a particular agent instance (or collector)
 * 
 * 
 */
public class ESEResourceIntrinsics extends AESEUniqueExternalizableObject implements IAgentMetricTreeItem
{
	private static final long serialVersionUID = 3021340089486582285L;

	private AgentName fAgent;
	private AgentMetricPrefix fResource;
	private ESEResourceReportingStateEnumeration fReportingState;
	private boolean fShutoff;
	private boolean fDataAvailable;
	private boolean fKnownToCurrentAgent;

	/**
	 * Copies every field from toClone first, then replaces only the agent; the resource, state and
	 * flags stay as they were.
	 */
	public ESEResourceIntrinsics(ESEResourceIntrinsics toClone,
			AgentName agent)
	{
		this(toClone);
		fAgent = agent;
	}

	public ESEResourceIntrinsics(AgentName agent,
			AgentMetricPrefix resource, ESEResourceReportingStateEnumeration reportingState,
			boolean shutoff, boolean dataAvailable, boolean knownToCurrentAgent)
	{
		fAgent = agent;
		fResource = resource;
		fReportingState = reportingState;
		fShutoff = shutoff;
		fDataAvailable = dataAvailable;
		fKnownToCurrentAgent = knownToCurrentAgent;
	}

	// clone
	private ESEResourceIntrinsics(ESEResourceIntrinsics toClone)
	{
		// Field assignment copies references, so the agent, resource and state objects are shared
		// with toClone, not duplicated.
		fAgent = toClone.fAgent;
		fResource = toClone.fResource;
		fReportingState = toClone.fReportingState;
		fShutoff = toClone.fShutoff;
		fDataAvailable = toClone.fDataAvailable;
		fKnownToCurrentAgent = toClone.fKnownToCurrentAgent;
	}

	// create by changing state
	public ESEResourceIntrinsics(
		ESEResourceIntrinsics toClone,
		ESEResourceReportingStateEnumeration reportingState)
	{
		this(toClone);
		fReportingState = reportingState;
	}

	// create by changing shutoff w/ data
	public ESEResourceIntrinsics(
		ESEResourceIntrinsics toClone,
		boolean shutoff,
		boolean dataAvailable,
		boolean knownToCurrentAgent)
	{
		// Replaces the three flags together while keeping agent, resource and reporting state from
		// toClone.
		this(toClone);
		fShutoff = shutoff;
		fDataAvailable = dataAvailable;
		fKnownToCurrentAgent = knownToCurrentAgent;
	}

	public ESEResourceIntrinsics()
	{
	}

	public final AgentName getAgent()
	{
		return fAgent;
	}

	public final void setAgent(AgentName newAgent)
	{
		fAgent = newAgent;
	}

	/**
	 * Matcher keyed on an agent name and resource. Two matchers are equal only when both the agent
	 * names and the resources are equal.
	 */
	class MatchIntrinsicESEResource implements
			IMetricAgentMatcher
	{
		private AgentMetricPrefix m_resource;
		private AgentName m_agentName;
		public SoftReference<MatchIntrinsicESEResource> selfReference = new SoftReference<MatchIntrinsicESEResource>(
				this);

		MatchIntrinsicESEResource(AgentName agentName, AgentMetricPrefix resource)
		{
			m_resource = resource;
			m_agentName = agentName;
		}

		/**
		 * Hashes on the agent name alone. This agrees with equals, since equal matchers always
		 * have equal agent names; matchers for different resources on one agent just share a hash.
		 */
		public int hashCode()
		{
			return m_agentName.hashCode();
		}

		public boolean equals(Object o)
		{
			if (o instanceof  MatchIntrinsicESEResource)
			{
				if (m_agentName
						.equals(((MatchIntrinsicESEResource)o).m_agentName))
				{
					if (m_resource
							.equals(((MatchIntrinsicESEResource)o).m_resource))
					{
						return true;
					}
				}
			}
			return false;
		}
	}

	// matcher that compares the agent and the resource of this item
	public final IMetricAgentMatcher matchClass()
	{
		// Builds a new matcher on each call; two calls on one item give distinct objects that are
		// equal.
		return new MatchIntrinsicESEResource(fAgent, fResource);
	}

	public final AgentMetricPrefix getResource()
	{
		return fResource;
	}

	public final MetricPrefix getMetricPrefix()
	{
		// Joins the agent name and the resource into one metric prefix.
		return MetricPrefix.getMetricPrefix(getAgent(), getResource());
	}

	public final ESEResourceReportingStateEnumeration getReportingState()
	{
		return fReportingState;
	}

	public final boolean isShutoff()
	{
		return fShutoff;
	}

	public final boolean exists()
	{
		// Compares by reference, which works for deserialized states because readResolve swaps
		// them for the shared constants. Any other value, null included, counts as existing.
		if (getReportingState() != ESEResourceReportingStateEnumeration.kDoesNotExistState)
		{
			return true;
		}
		return false;
	}

	public final String toString()
	{
		StringBuilder s = new StringBuilder();
		// Gives text like agent|resource [state=Exists, shutoff=false, data=true, known=true].
		s.append(fAgent.toString());
		s.append("|");
		s.append(fResource);
		s.append(" [").append("state=").append(fReportingState);
		s.append(", shutoff=").append(fShutoff);
		s.append(", data=").append(fDataAvailable);
		s.append(", known=").append(fKnownToCurrentAgent);
		s.append("]");
		return s.toString();
	}

	public final void writeExternal(ObjectOutput p_out) throws IOException
	{
		// Writes three objects and then three booleans; readExternal reads them back in this exact
		// order.
		p_out.writeObject(fAgent);
		p_out.writeObject(fResource);
		p_out.writeObject(fReportingState);
		p_out.writeBoolean(fShutoff);
		p_out.writeBoolean(fDataAvailable);
		p_out.writeBoolean(fKnownToCurrentAgent);
	}

	public final void readExternal(ObjectInput p_in) throws IOException,
			ClassNotFoundException
	{
		fAgent = (AgentName) p_in.readObject();
		fResource = (AgentMetricPrefix) p_in.readObject();
		// The reporting state read here has already been mapped to its shared constant by its
		// readResolve.
		fReportingState = (ESEResourceReportingStateEnumeration) p_in.readObject();
		fShutoff = p_in.readBoolean();
		fDataAvailable = p_in.readBoolean();
		fKnownToCurrentAgent = p_in.readBoolean();
	}

	/*
	 * returns true if data is available for this resource on this agent instance
	 */
	public final boolean isDataAvailable()
	{
		return fDataAvailable;
	}

	
	/**
	 * returns true if this agent instance is currently known to have the resource
	 */
	public final boolean isKnownToCurrentAgent() {
		return fKnownToCurrentAgent;
	}
	
	/**
	 * This item represents a Resource in the MetricTree
	 * 
	 * @return false
	 */
	public final boolean isMetric()
	{
		return false;
	}
}
