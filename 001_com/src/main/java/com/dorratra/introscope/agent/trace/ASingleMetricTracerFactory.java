package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * A single instance tracer factory that records into one data accumulator, named by the tracer's
 * formatted name. When the name does not depend on the invocation the accumulator is created once
 * and shared by every invocation. With the "useblame" parameter the tracer's resource is also
 * pushed on the blame stack for the length of the call, and the data points carry the blame
 * snapshot. (The transaction structure variant is hc2.ASingleMetricTracerFactory.)
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory
{
	private final ReentrancyLevel fReentrancyLevel;
	private final boolean fUseBlame;
	private final IDataAccumulator fCachedDataAccumulator;

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		fUseBlame = calculateUseBlame(false);
		// Made after the fields above: the subclass's createDataAccumulator uses only the factory.
		fCachedDataAccumulator = canUseCaching() ? createDataAccumulator(getFormattedName()) : null;
	}

	/**
	 * @return the accumulator of the given metric name, of the kind this tracer records into.
	 */
	protected abstract IDataAccumulator createDataAccumulator(String formattedMetricName);

	/**
	 * @return the shared accumulator, or the one named by this invocation's formatted name.
	 */
	protected final IDataAccumulator getDataAccumulator(InvocationData data)
	{
		if (fCachedDataAccumulator != null)
		{
			return fCachedDataAccumulator;
		}
		return createDataAccumulator(formatParameterizedName(data));
	}

	protected final boolean useBlame()
	{
		return fUseBlame;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}

	/**
	 * Only a shared accumulator can be asked in advance; with per-invocation names the factory is
	 * never shut off.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		if (fCachedDataAccumulator != null)
		{
			return fCachedDataAccumulator.IDataAccumulator_isShutOff();
		}
		return false;
	}

	/**
	 * The blame component is the tracer's resource (the name up to its last colon), or the whole
	 * name when it has no resource.
	 */
	private String getBlameComponent(InvocationData data)
	{
		String component = formatParameterizedResource(data);
		if (component == null)
		{
			component = formatParameterizedName(data);
		}
		return component;
	}

	protected final void addToBlameStackIfEnabled(InvocationData data)
	{
		if (useBlame())
		{
			ComponentTracer componentTracer = getComponentTracer();
			IBlameStack stack = data.getStack(componentTracer, true);
			componentTracer.addComponent(stack, getBlameComponent(data));
		}
	}

	/**
	 * @return the blame snapshot of the component pushed, or the empty snapshot when blame is
	 *         off.
	 */
	protected final BlameStackSnapshot addToBlameStackIfEnabledAndReturnSnapshot(InvocationData data)
	{
		if (useBlame())
		{
			ComponentTracer componentTracer = getComponentTracer();
			IBlameStack stack = data.getStack(componentTracer, true);
			String component = getBlameComponent(data);
			componentTracer.addComponent(stack, component);
			return componentTracer.getSnapshot(stack, component);
		}
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	protected final void removeFromBlameStackIfEnabled(InvocationData data)
	{
		if (useBlame())
		{
			ComponentTracer componentTracer = getComponentTracer();
			componentTracer.removeComponent(data.getStack(componentTracer, false), getBlameComponent(data));
		}
	}

	/**
	 * @return the blame snapshot of the component popped, or the empty snapshot when blame is
	 *         off.
	 */
	protected final BlameStackSnapshot removeFromBlameStackIfEnabledAndReturnSnapshot(InvocationData data)
	{
		if (useBlame())
		{
			ComponentTracer componentTracer = getComponentTracer();
			IBlameStack stack = data.getStack(componentTracer, false);
			String component = getBlameComponent(data);
			componentTracer.removeComponent(stack, component);
			return componentTracer.getSnapshot(stack, component);
		}
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
}
