package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;

/**
 * This class represents resource intrinsic information.
 * 
 *
 */
public class ESEResourceIntrinsics extends AESEUniqueExternalizableObject implements
    IAgentMetricTreeItem
{

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 3021340089486582285L;
	
	private AgentName fAgent;

	private AgentMetricPrefix fResource;

	private ESEResourceReportingStateEnumeration fReportingState;

	private boolean fShutoff;

	private boolean fDataAvailable;
	
	private boolean fKnownToCurrentAgent;
	
	/**
	 * Similar to copy constructor but with agent replace
	 * @param toClone
	 * @param agent
	 */
	public ESEResourceIntrinsics(ESEResourceIntrinsics toClone, AgentName agent)
	{
		// The full copy runs first, so the agent given here overrides the copied one.
		this(toClone);	
		fAgent = agent;
	}
	
	public ESEResourceIntrinsics(
	    AgentName agent,
	    AgentMetricPrefix resource,
	    ESEResourceReportingStateEnumeration state,
	    boolean shutoff,
	    boolean dataAvailable,
	    boolean knownToCurrentAgent)
	{
		fAgent = agent;
		fResource = resource;
		fReportingState = state;
		fShutoff = shutoff;
		fDataAvailable = dataAvailable;
		fKnownToCurrentAgent = knownToCurrentAgent;
	}
	
	/**
	 * Field-by-field copy shared by the public copy constructors, which then overwrite only the
	 * fields they change.
	 */
	private ESEResourceIntrinsics(ESEResourceIntrinsics toClone)
	{
		fAgent = toClone.fAgent;
		fResource = toClone.fResource;
		fReportingState = toClone.fReportingState;
		fShutoff = toClone.fShutoff;
		fDataAvailable = toClone.fDataAvailable;
		fKnownToCurrentAgent = toClone.fKnownToCurrentAgent;
	}
	
	public ESEResourceIntrinsics(ESEResourceIntrinsics toClone, ESEResourceReportingStateEnumeration state)
	{
		this(toClone);
		fReportingState = state;
	}
	
	public ESEResourceIntrinsics(ESEResourceIntrinsics toClone, boolean shutoff, boolean dataAvailable, boolean knownToCurrentAgent)
	{
		this(toClone);
		fShutoff = shutoff;
		fDataAvailable = dataAvailable;
		fKnownToCurrentAgent = knownToCurrentAgent;
	}
	
	/*
	 * Externalization methods ======================
	 */
	 
  /**
   * Constructor used by the Sun JVM's serialization procedures.
   */
  public ESEResourceIntrinsics()
  {
    // Public no-argument constructor required by Externalizable. readExternal then fills every
    // field.
    super();
  }

	/**
	 * 
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#getAgent()
	 */
	public final AgentName getAgent()
	{
		return fAgent;
	}
	
	/**
	 * Changes this instance in place, unlike the copy constructors. A matcher already returned by
	 * matchClass keeps the old agent.
	 */
	public final void setAgent(AgentName agent)
	{
		fAgent = agent;
	}	
	
	/**
	 * Matcher that compares the agent name and resource captured when matchClass was called.
	 */
	class MatchIntrinsicESEResource implements IAgentMetricTreeItem.IMetricAgentMatcher
	{
		private AgentMetricPrefix m_resource;
		private AgentName m_agentName;
		
		MatchIntrinsicESEResource(AgentName agentName, AgentMetricPrefix resource) {
			m_resource = resource;
			m_agentName = agentName;
		}
		
		public SoftReference<MatchIntrinsicESEResource> selfReference = 
			new SoftReference<MatchIntrinsicESEResource>(this);
		
		
		public int hashCode() { return m_agentName.hashCode(); }
		/**
		 * Equal only to another matcher with an equal agent name and an equal resource. The
		 * captured agent name must be non-null.
		 */
		public boolean equals(Object o) {
			if(o instanceof ESEResourceIntrinsics.MatchIntrinsicESEResource) {
				if (m_agentName.equals(((MatchIntrinsicESEResource)o).m_agentName) &&
					m_resource.equals(((MatchIntrinsicESEResource)o).m_resource)) {
					return true;
				}			
			}
			return false;
	   	}
	}
	
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#matchClass()
	 */
	public final IAgentMetricTreeItem.IMetricAgentMatcher matchClass()
	{
		// Returns a new matcher on every call, holding the current agent and resource values.
		return new MatchIntrinsicESEResource(fAgent, fResource);
	}

	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#getResource()
	 */
	public final AgentMetricPrefix getResource()
	{
		return fResource;
	}

	/**
	 * Returns the metric prefix associated with this resource.
	 * 
	 * @return the metric prefix associated with this resource
	 */
	public final MetricPrefix getMetricPrefix()
	{
	    // Combines agent and resource into one prefix.
	    return MetricPrefix.getMetricPrefix(getAgent(), getResource());
	}
	
	/**
	 * Returns the reporting state of this resource.
	 * 
	 * @return the reporting state of this resource
	 */
	public final ESEResourceReportingStateEnumeration getReportingState()
	{
		return fReportingState;
	}
	
	/**
	 * Returns whether this resource is shutoff.
	 * If true, this indicates that reporting should cease.
	 * 
	 * @return whether this resource is shutoff
	 */
	public final boolean isShutoff()
	{
		return fShutoff;
	}

	/**
	 * Returns whether this resource intrinsic reflects a known entity, or merely acts as a unique identifier generator.
	 * 
	 * @return whether this resource intrinsic reflects a known entity, or merely acts as a unique identifier generator
	 */
	public final boolean exists()
	{
		// Any state except kDoesNotExistState counts as existing.
		if(getReportingState() != ESEResourceReportingStateEnumeration.kDoesNotExistState) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a string representation of this resource intrinsic.
	 * 
	 * @return a string representation of this resource intrinsic
	 */
	public final String toString()
	{
		// Format is agent|resource [state=..., shutoff=..., data=..., known=...]. fAgent must be
		// non-null here.
		return fAgent.toString() + "|" + fResource + " [state=" + fReportingState + ", shutoff=" + fShutoff + ", data=" + fDataAvailable + ", known=" + fKnownToCurrentAgent + "]";
	}

	public final void writeExternal(ObjectOutput output)
	    throws IOException
	{
		// Order must match readExternal: agent, resource, state, then the shutoff, data-available
		// and known flags.
		output.writeObject(fAgent);
		output.writeObject(fResource);
		output.writeObject(fReportingState);
		output.writeBoolean(fShutoff);
		output.writeBoolean(fDataAvailable);
		output.writeBoolean(fKnownToCurrentAgent);
	}

	public final void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException
	{
		fAgent = (AgentName)input.readObject();
		fResource = (AgentMetricPrefix)input.readObject();
		fReportingState = (ESEResourceReportingStateEnumeration)input.readObject();
		fShutoff = input.readBoolean();
		fDataAvailable = input.readBoolean();
		fKnownToCurrentAgent = input.readBoolean();
	}
	
	/**
	 * Returns whether data is available for this resource. 
	 */
	public final boolean isDataAvailable()
	{
		return fDataAvailable;
	}

	/**
	 * Returns whether this resource is known to the current agent.
	 */
	public final boolean isKnownToCurrentAgent() {
		return fKnownToCurrentAgent;
	}
	
	public final boolean isMetric() {
	    // Always false, since this item stands for a resource rather than a metric.
	    return false;
	}

}
