package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Iterator;
import java.util.Map;

/**
 * a transaction element that implements IBlameTransactionElement.
 * 
 * 
 */
public class BlameTransactionElement extends AMixedTransactionElement
		implements IBlameTransactionElement, IMetricHolder {

	/**
	 * Blame status values. Any status other than kFrontend or kBackend reports neither in
	 * isFrontend() and isBackend().
	 */
	public final static int kFrontend = 1;
	public final static int kBackend = 2;
	public final static int kAutomaticEntryPoint = 3;
	public final static int kNone = 0;

	private final int fBlameStatus;
	private final int fPosition;
	private final IBlameTransactionElement fStartTrace;
	private final IBlameTransactionElement fPrevious;

	private final IMetricHolder metricHolder;

	protected final String fComponentName;

	private long fElapsedTimeAutoTraceThreshold = 0;

	/**
	 * constructor for a transaction element that represents blame point.
	 * 
	 * @param componentName
	 * @param isStartTrace
	 * @param blameStatus
	 * @param parent
	 */
	public BlameTransactionElement(final String componentName,
			final boolean isStartTrace, final int blameStatus,
			final ITransactionElement parent) {
		super(parent, isStartTrace);
		this.fBlameStatus = blameStatus;
		// With no start trace given, getStartTraceBlamePoint() returns this element itself.
		this.fStartTrace = null;
		this.fPrevious = null;
		this.metricHolder = new ABlameMetricHolder();
		this.fComponentName = componentName;
		// Index of the last ':' in the name: -1 if there is none, 0 for a null name.
		// getResourceName() uses it only when it is greater than 0.
		fPosition  =componentName==null?0:componentName.lastIndexOf(":");
	}

	/**
	 * 
	 * constructor for a transaction element that represents blame point.
	 * 
	 * @param componentName
	 * @param isStartTrace
	 * @param blameStatus
	 * @param parent
	 * @param previous
	 * @param startTrace
	 */
	public BlameTransactionElement(String componentName,
			final boolean isStartTrace, final int blameStatus,
			final ITransactionElement parent,
			final IBlameTransactionElement previous,
			final IBlameTransactionElement startTrace,
			final Map agentMetrics) {
		super(parent,
				isStartTrace);
		this.fBlameStatus = blameStatus;
		this.fPrevious = previous;
		this.fStartTrace = startTrace;

		this.metricHolder = new ABlameMetricHolder(agentMetrics);
		this.fComponentName = componentName;
		fPosition  =componentName==null?0:componentName.lastIndexOf(":");
	}

	/**
	 * 
	 * constructor for a transaction element that represents blame point.
	 * 
	 * @param componentName
	 * @param isStartTrace
	 * @param blameStatus
	 * @param parent
	 * @param previous
	 * @param startTrace
	 * @param holder
	 */
	public BlameTransactionElement(String componentName,
			final boolean isStartTrace, final int blameStatus,
			final ITransactionElement parent,
			final IBlameTransactionElement previous,
			final IBlameTransactionElement startTrace,
			final IMetricHolder holder) {
		super(parent, isStartTrace);
		this.fBlameStatus = blameStatus;
		this.fPrevious = previous;
		this.fStartTrace = startTrace;

		this.metricHolder = holder;
		this.fComponentName = componentName;
		fPosition  =componentName==null?0:componentName.lastIndexOf(":");
	}

	/**
	 * {@inheritDoc}
	 */
	public IBlameTransactionElement getStartTraceBlamePoint() {
		if (fStartTrace != null) {
			return fStartTrace;
		} else {
			return this;
		}
	}

	/**
	 * the blame point from the same stack that precedes this blame point.
	 * 
	 */
	public IBlameTransactionElement getPreviousBlamePoint() {
		return fPrevious;
	}

	public boolean isBackend() {
		return getBlameStatus() == kBackend;
	}

	public boolean isFrontend() {
		return getBlameStatus() == kFrontend;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutomaticEntryPoint() {
		return getBlameStatus() == kAutomaticEntryPoint;
	}

	protected int getBlameStatus() {
		return fBlameStatus;
	}

	public String toString() {
		// "[N]" covers both kNone and kAutomaticEntryPoint.
		return getParent() + "-->(BTE);"
				+ ((isBackend()) ? "[B]" : isFrontend() ? "[F]" : "[N]");
	}

	public void addMetric(AgentMetric[] addedMetric,IRepository structure) {
		getMetricHolder().addMetric(addedMetric, structure);

	}

	public void addMetric(AgentMetric addedMetric,IRepository structure) {
		getMetricHolder().addMetric(addedMetric, structure);
	}


	public Iterator getMetrics() {
		return getMetricHolder().getMetrics();
	}

	public ITransactionElement getNextOnEndTransaction() {
		// On end of transaction, walking continues at the parent of the first blame point of this
		// stack.
		return getStartTraceBlamePoint().getParent();
	}

	public boolean hasBackendInStack() {
		if (isBackend()) {
			return true;
		}
		// Recurses along the previous-blame-point chain, one call per preceding blame point.
		return  fPrevious == null ? false : fPrevious.hasBackendInStack();

	}

	public IMetricHolder getMetricHolder() {
		return metricHolder;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getComponentName()
	 */
	public String getComponentName() {
		return fComponentName;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getResourceName()
	 */
	public String getResourceName() {
		// Example: "db:query" has position 2 and gives "db". A name without ':' or starting with
		// ':' is returned whole.
		return fComponentName != null && fPosition>0 ? fComponentName.substring(0, fPosition) : fComponentName;
	}

	public long getElapsedTimeAutoTraceThreshold() {
		return fElapsedTimeAutoTraceThreshold;
	}

	public void setElapsedTimeAutoTraceThreshold(long threshold) {
		fElapsedTimeAutoTraceThreshold = threshold;
	}

	/**
	 * set thresholds - if any - on this element
	 * 
	 * @param thresholds
	 *            map indexed with agent metric keys
	 * @param feedback
	 *            feedback channel for error message
	 * @param module
	 *            module for feedback
	 * @return true if elapsed time threshold set.
	 */
	public boolean setElapsedTimeAutoTraceThreshold(Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholds,
			IModuleFeedbackChannel feedback, Module module) {
		if (feedback != null) {
			feedback.trace(module, "Auto trace threshold set : checking " + toString()); //$NON-NLS-1$
		}
		AgentMetricThresholdTrigger threshold;
		// A null metrics iterator is treated as no metrics. The loop stops at the first entry
		// whose metrics match a trigger.
		for (Iterator<Map.Entry> it = getMetrics(); it != null && it.hasNext();) {
			Map.Entry entry = it.next();
			AgentMetric[] elementMetrics = (AgentMetric[]) entry.getValue();
			threshold = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(elementMetrics, thresholds, feedback,
					module);
			if (threshold != null) {
				fElapsedTimeAutoTraceThreshold = threshold
						.getElapsedTimeThreshold();
				return true;
			}
		}
		return false;
	}

	/**
	 * clear thresholds - if any - on this element
	 * 
	 * @param thresholds
	 *            map indexed with agent metric keys
	 * @param feedback
	 *            feedback channel for error message
	 * @param module
	 *            module for feedback
	 * @return true if elapsed time threshold cleared.
	 */
	public boolean clearElapsedTimeAutoTraceThreshold(Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholds,
			IModuleFeedbackChannel feedback, Module module) {
		if (feedback != null) {
			feedback.trace(module, "Auto trace threshold clear: checking " + toString()); //$NON-NLS-1$
		}
		AgentMetricThresholdTrigger threshold;
		for (Iterator<Map.Entry> it = getMetrics(); it != null && it.hasNext();) {
			Map.Entry entry = it.next();
			AgentMetric[] elementMetrics = (AgentMetric[]) entry.getValue();
			threshold = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(elementMetrics, thresholds, feedback,
					module);
			if (threshold != null) {
				// The threshold is cleared only when a matching trigger is found; otherwise it is
				// left as is.
				fElapsedTimeAutoTraceThreshold = 0;
				return true;
			}
		}
		return false;
	}
	/**
	 * Clears unconditionally and always returns true.
	 */
	public boolean clearElapsedTimeAutoTraceThreshold() {
		fElapsedTimeAutoTraceThreshold = 0;
		return true;
	}

}
