package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;

/**
  * <P>This is how {@link AgentMetric AgentMetric}s are represented in the client interface.</P>
  **/

public final class MetricIntrinsics extends AESEUniqueExternalizableObject implements IAgentMetricTreeItem {

	private static final long serialVersionUID = 7404170347311303734L;

	/**
	 * Agent and agent metric are held together in one Metric from Metric.getMetric; a change of
	 * agent always rebuilds it instead of changing it in place.
	 */
	private Metric fMetric;
	
	private ESEMetricReportingStateEnumeration fReportingState;
    private boolean fShutoff;

	/**
     * Create an metric intrinsics from an agent process and a metric,
     * along with the state of the intrinsics.
     */
	public MetricIntrinsics(AgentName agent, AgentMetric metric, ESEMetricReportingStateEnumeration reportingState, boolean shutoff) {
	   fMetric = Metric.getMetric(agent, metric);
	   fReportingState = reportingState;
	   fShutoff = shutoff;
	}

	/**
	 * Field-by-field copy that shares the same Metric and state objects; each public copy
	 * constructor then overrides one or two fields.
	 */
	private MetricIntrinsics(MetricIntrinsics toClone) {
		fMetric = toClone.fMetric;
		fReportingState = toClone.fReportingState;
	    fShutoff = toClone.fShutoff;
	}

	public MetricIntrinsics(MetricIntrinsics toClone, ESEMetricReportingStateEnumeration reportingState) {
		this(toClone);
		fReportingState = reportingState;
	}

	public MetricIntrinsics(MetricIntrinsics toClone, boolean shutoff) {
		this(toClone);
		fShutoff = shutoff;
	}

	public MetricIntrinsics(MetricIntrinsics toClone, ESEMetricReportingStateEnumeration reportingState, AgentName agent) {
		this(toClone);
		fReportingState = reportingState;
		// Runs after this(toClone), so fMetric still holds the cloned metric whose AgentMetric is
		// kept under the new agent.
		fMetric = Metric.getMetric(agent, fMetric.getAgentMetric());
	}

	public MetricIntrinsics(MetricIntrinsics toClone, AgentName agent) {
		this(toClone);
		fMetric = Metric.getMetric(agent, fMetric.getAgentMetric());
	}

	/**
	 * For reflection before readExternal; fMetric is null until then, so getAgent and the other
	 * metric getters throw NullPointerException.
	 */
	public MetricIntrinsics() {}

	@Override
	public AgentName getAgent() {
		return fMetric.getAgentName();
	}

	public AgentMetric getAgentMetric() {
		return fMetric.getAgentMetric();
	}

	public void setAgentName(AgentName process) {
		this.fMetric = Metric.getMetric(process, fMetric.getAgentMetric());
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#matchClass()
	 */
	@Override
	public IMetricAgentMatcher matchClass() {
		// Matchers compare only the wrapped Metric, so intrinsics of the same metric match even
		// when their reporting state or shutoff flag differ.
		class MatchIntrinsicMetric implements IMetricAgentMatcher {
			public SoftReference<MatchIntrinsicMetric> selfReference = new SoftReference<MatchIntrinsicMetric>(this);

			private final Metric m_metric;
			MatchIntrinsicMetric(Metric metric) {
				this.m_metric = metric;
			}

			@Override
			public int hashCode() {
				return m_metric.hashCode();
			}
			@Override
			public boolean equals(Object o) {
				if (o instanceof MatchIntrinsicMetric && m_metric.equals(((MatchIntrinsicMetric)o).m_metric)) {
					return true;
				}
				return false;
			}
		};
		return new MatchIntrinsicMetric(fMetric);
	}

	public Metric getMetric() {
		return fMetric;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#getResource()
	 */
	@Override
	public AgentMetricPrefix getResource() {
		return fMetric.getAgentMetric().getAgentMetricPrefix();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem#isMetric()
	 */
	@Override
	public boolean isMetric() {
		return true;
	}

	/**
	 * @return The reporting state of the metric
	 */
	public ESEMetricReportingStateEnumeration getReportingState() {
		return fReportingState;
	}

	/**
	 * Checks if the metric exists. Returns true if not ESEMetricReportingState.kDoesNotExistState
	 * @return if the metric exists
	 */
	public boolean exists() {
		// A null reporting state counts as existing here.
		if(getReportingState() != ESEMetricReportingStateEnumeration.kDoesNotExistState) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the metric is tracked . Returns true if ESEMetricReportingState.kCurrentlyExistsState or ESEMetricReportingState.kHasDataState
	 * @return if the metric is tracked
	 */
	public boolean isKnownToCurrentAgent() {
		// True only for the two listed states; null gives false.
		if(getReportingState() != ESEMetricReportingStateEnumeration.kCurrentlyExistsState &&
				getReportingState() != ESEMetricReportingStateEnumeration.kHasDataState) { 
			return false;
		}
		return true;
	}

	/**
	 * Checks if the metric has data. Returns true if ESEMetricReportingState.kHasDataState
	 * @return if metric has data
	 */
	public boolean hasDataAvailable() {
		if(getReportingState() == ESEMetricReportingStateEnumeration.kHasDataState) {
			return true;
		}
		return false;
	}
		
	/**
	 * @return true if the intrinsic is shut off
	 */
	public boolean isShutoff() {
		return fShutoff;
	}

	@Override
	public String toString() {
		return fMetric+" [state="+fReportingState+", shutoff="+fShutoff+"]";
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	    // Order must match readExternal: metric, reporting state, then shutoff flag.
	    out.writeObject(fMetric);
        out.writeObject(fReportingState);
	    out.writeBoolean(fShutoff);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fMetric = (Metric)in.readObject();
        fReportingState = (ESEMetricReportingStateEnumeration)in.readObject();
        fShutoff = in.readBoolean();
	}
}
