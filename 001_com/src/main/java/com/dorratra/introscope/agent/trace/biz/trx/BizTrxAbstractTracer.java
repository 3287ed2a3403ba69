package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.util.Log;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.FrontendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Map;

/**
 * Frontend tracer for business transaction components; metrics come from the BizTrx accumulator
 * factories, and every recording finish adds the business definition parameters to the blame stack
 * root.
 */
public abstract class BizTrxAbstractTracer	extends FrontendTracer implements IBizTrxTracer
{
	public BizTrxAbstractTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super (agent, parameters, probe, sampleTracedObject);
	}

	protected String getComponentName(InvocationData data)
	{
		return formatParameterizedName(data);
	}


	/**
	 * addComponentToBlameStack - adds the component to the blame stack and flags its metrics
	 * for propagation
	 */
	protected void addComponentToBlameStack(String component, InvocationData data)
	{
		ComponentTracer componentTracer = getComponentTracer();
		// Start paths ask for the stack with true and finish paths with false, so a finish expects
		// its matching start to have run on this InvocationData.
		IBlameStack stack = data.getStack(componentTracer, true);
		componentTracer.addComponent(stack, component);
		// setting the flag causes the metrics to be propagated to the parent stack
		componentTracer.setComponentMetricPropagateFlag(stack, component, 3);
	}
	
	/**
	 * Identical to doStartBlamePointTraceLite; the two differ only on finish, where the simple
	 * variant removes a separately named component.
	 */
	protected void doStartBlamePointTraceSimpleLite(int tracerIndex, InvocationData data, String component)
	{
		// add the component to the blame stack
		ComponentTracer componentTracer = getComponentTracer();
		IBlameStack stack = data.getStack(componentTracer, true);
		// Finish paths read the elapsed time from this stamp, so it must be set before any finish
		// records the timer.
		data.storeWallClockStartTime();			// invocation data time stamp
		componentTracer.addComponent(stack, component);
	}
	
	protected void doStartBlamePointTraceLite(int tracerIndex, InvocationData data, String component)
	{
		// add the component to the blame stack
		ComponentTracer componentTracer = getComponentTracer();
		IBlameStack stack = data.getStack(componentTracer, true);
		data.storeWallClockStartTime();			// invocation data time stamp
		componentTracer.addComponent(stack, component);
	}
	
	protected void doFinishBlamePointTraceLite(int tracerIndex, InvocationData data, String component)
	{
		ComponentTracer componentTracer					= getComponentTracer();
		IBlameStack stack								= data.getStack(componentTracer, false);
		// The snapshot and all metrics are taken while the component is still on the stack;
		// removal is the last step.
		BlameStackSnapshot snap                         = componentTracer.getSnapshot(stack, component);
		BlamePointTracer.DataAccumulatorGroup group     = getAccumulatorGroupLite(component);
		
		group.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), snap);			
		group.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(snap);
		if (shouldForceStandardBlameMetrics())													
		{
			// errorsAccumulator exists only if forcing was on when the group was created, so a
			// cached group can lack it after the setting changes.
			if (group.errorsAccumulator != null)										// not null depending on whether desired
				group.errorsAccumulator.forceMetricToExist(snap);						// force the metric (with zeros) to exist
		}
		// add the business definition to the metrics
		addBusinessDefinitionParameters(data);
		
		componentTracer.removeComponent(stack, component);								// must do this after computing elapsed time

	}
	/**
	 * Records metrics under component but removes oldComponent, for callers whose name pushed at
	 * start differs from the name reported on finish.
	 */
	protected void doFinishBlamePointTraceSimpleLite(int tracerIndex, InvocationData data, String component, String oldComponent)
	{
		ComponentTracer componentTracer					= getComponentTracer();
		IBlameStack stack								= data.getStack(componentTracer, false);
		BlameStackSnapshot snap                         = componentTracer.getSnapshot(stack, component);
		BlamePointTracer.DataAccumulatorGroup group     = getAccumulatorGroupLite(component);
		
		group.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), snap);			
		group.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(snap);
		if (shouldForceStandardBlameMetrics())													
		{
			if (group.errorsAccumulator != null)										// not null depending on whether desired
				group.errorsAccumulator.forceMetricToExist(snap);						// force the metric (with zeros) to exist
		}
		// add the business definition to the metrics
		addBusinessDefinitionParameters(data);

		componentTracer.removeComponent(stack, oldComponent);				// must do this after computing elapsed time
	}

	/**
	 * Removes the component without recording any metric or business definition parameter.
	 */
	protected void doFinishBlamePointTraceNoMatch(int tracerIndex, InvocationData data, String component)
	{
		ComponentTracer componentTracer					= getComponentTracer();
		IBlameStack stack								= data.getStack(componentTracer, false);
		componentTracer.removeComponent(stack, component);
	}
	
	protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data, String component)
	{
		// add the business definition to the metrics
		addBusinessDefinitionParameters(data);
		super.doFinishBlamePointTrace(tracerIndex, data, component);
	}
	/**
	 * Per-thread cache of lite groups keyed by component name. The whole cache is rebuilt when the
	 * factory's removal key is no longer the same object, and a cached group that has a concurrent
	 * invocation accumulator is replaced by a lite one.
	 */
	private BlamePointTracer.DataAccumulatorGroup getAccumulatorGroupLite(String component)
	{
		BlamePointTracer.DataAccumulatorGroup result = null;		// assume was not cached
		Map groupContainer				= null;
		
		// Identity comparison: a new removal key object invalidates every cached group on this
		// thread.
		if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey())		// sanity check
		{
			// do not get a new thread local group cache, retrieve the one from the last operation
			groupContainer = (Map)(metricGroupContainerCache.getThreadLocalMap());
			result = (BlamePointTracer.DataAccumulatorGroup)groupContainer.get(component);	// try to get from the local cache for this thread
			if (result != null)
				if (result.concurrentInvocationAccumulator != null)						// this should be null, otherwise we're using the full method
					result = null;														// conflict! throw away the group
		}
		else
		{
			// the metric group does not appear to be in the thread local storage, re initialize
			metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey()); 		// initialize the cache
			groupContainer = (Map)(metricGroupContainerCache.getThreadLocalMap());	// save the container
		}
		
		
		// if we still don't have a group, create a new one and store it in the cache			 
		if (result == null)
		{
			result = createAccumulatorGroupLite(component);
			// Overwrites any group cached for this component, including one created by the full
			// path.
			groupContainer.put(component, result);
		}
		
		return result;
	}
	protected void resetAccumulatorGroup(String component)
	{
		Map groupContainer = null;
		
		// When the removal key has changed there is nothing to remove; the next lookup
		// re-initializes the cache.
		if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey())		// sanity check
		{
			// do not get a new thread local group cache, retrieve the one from the last operation
			groupContainer = (Map)(metricGroupContainerCache.getThreadLocalMap());
			groupContainer.remove(component);
		}
		
	}
	/**
	 * Builds timer, per-interval and, when forcing is on, errors accumulators (at most 3, hence
	 * the list size). The missing concurrent invocation accumulator is what
	 * getAccumulatorGroupLite uses to recognize a lite group.
	 */
	private BlamePointTracer.DataAccumulatorGroup createAccumulatorGroupLite(String component)
	{
		ArrayList metrics = new ArrayList(3);															// list to add the various metrics to
		
		// create the timer data accumulators
		BlamePointTracer.DataAccumulatorGroup result = new BlamePointTracer.DataAccumulatorGroup();
		result.timerAccumulator = createTimerDataAccumulator(getTimerMetricName(component));		// create the timer data accumulator
		metrics.add(result.timerAccumulator.IDataAccumulator_getMetric());						// add the wrapped metric to the group to register
		
		// create the per Interval data accumulators
		result.perIntervalAccumulator = createPerIntervalDataAccumulator(getPerIntervalMetricName(component));
		metrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());
		
		if (shouldForceStandardBlameMetrics())
		{
			// create the errors accumulator
			result.errorsAccumulator = createErrorsDataAccumulator(getErrorsMetricName(component));
			metrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());
		}
		
		// The group is registered under the component name, the same key used in the thread-local
		// cache.
		getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(component, metrics);				// register the metric group w/ IAgent
		
		
		return result;
	}
	public void addBusinessDefinitionParameters(InvocationData data)
	{
		// add the Business Definition Parameters to the Component Tracer
		IBizTrx bizTrx = (IBizTrx) data.get("BusinessTrxData");
		// The InvocationData must carry "BusinessTrxData"; it is dereferenced right after this
		// assertion.
		Assertion.wilyAssert(bizTrx != null);
		ComponentTracer componentTracer					= getComponentTracer();
		IBlameStack stack								= data.getStack(componentTracer, false); 
		componentTracer.addRootParameter(stack, "Business Definition", bizTrx.getBizFullName());
		componentTracer.addRootParameter(stack, "EUM Business Transaction", bizTrx.getBizTrxName());
	}
	
	/**
	 * Acts only when the invocation threw. With a null component the error is only debug-logged;
	 * otherwise the error metric is incremented only if flagErrorInManagedApplication accepts the
	 * message.
	 */
	protected void checkForErrors(String component, InvocationData data)
	{

		if (data.hasInvocationThrownException())
		{
			if (Log.out.isDebugEnabled())
			{
				ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
				Log.out.debug("Business Transaction Error Reporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " threw an exception" );
			}
			Throwable error = data.getInvocationThrownException();

			if (component != null)
			{
				// E.g. component "Biz|Checkout" with an IOException "timeout" gives "Biz|Checkout:
				// java.io.IOException: timeout", counted under "Biz|Checkout:Errors Per Interval".
				String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
				{
					try
					{
						String errorMetric = component + ":Errors Per Interval";
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					catch (ESEException e)
					{
						// the metric we want to create conflicts with the type that exists in ESE
						Assertion.wilyFail("Metric type conflict");
					}
				}
			}
		}
	}

	protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetBizTrxIntegerAverageDataAccumulator(formattedMetricName);
	}
	
	protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetBizTrxLongIntervalCounterDataAccumulator(formattedMetricName);
	}
	
	protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetBizTrxIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}
	
	/**
	 * Same factory as the per-interval accumulator; the two differ only by metric name.
	 */
	protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetBizTrxLongIntervalCounterDataAccumulator(formattedMetricName);
	}
	
	protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator(formattedMetricName);
	}

}
