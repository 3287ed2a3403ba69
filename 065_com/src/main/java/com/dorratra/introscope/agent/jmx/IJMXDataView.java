/*
 * Contract for a view that polls an MBean attribute and reports it under a full metric name.
 * IJMXDataView_update performs one poll and declares both the MBean server's lookup failures and
 * the metric-creation failures. The remaining methods end or clear the view and report poll
 * timings, poll counts, successful and repeated-value counts, and whether the last poll was
 * skipped.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public abstract interface IJMXDataView
{
	public abstract boolean IJMXDataView_update()
			throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException, BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException;

	public abstract void IJMXDataView_destroy();

	public abstract void IJMXDataView_clear();

	public abstract String getFullMetricName();

	public abstract long getLastPollTime();

	public abstract long getAveragePollTime();

	public abstract long getLastPollTimeStart();

	public abstract long getPollCount();

	public abstract long getSuccessfulPollCount();

	public abstract long getRepeatedValuePollCount();

	public abstract boolean wasLastPollSkipped();
}
