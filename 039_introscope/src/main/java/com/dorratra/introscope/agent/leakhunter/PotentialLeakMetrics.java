package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the metric accumulators for an individual potential leak
 */
class PotentialLeakMetrics
{
	// reference to agent
	private final IAgent fAgent;

	// data
	private final String fPotentialLeakID;

	// accumulators
	private final IStringConstantDataAccumulator fClassNameDataAccumulator;
	private final IStringConstantDataAccumulator fAllocationMethodDataAccumulator;
	private final ILongConstantDataAccumulator fAllocationTimestampDataAccumulator;
	private final IStringConstantDataAccumulator fAllocationStackTraceDataAccumulator;
	private final IIntegerFluctuatingCounterDataAccumulator fCurrentSizeDataAccumulator;
	private final IStringEveryEventDataAccumulator fCurrentlyLeakingDataAccumulator;
	private final List fFieldNameDataAccumulators;		// list of IStringConstantDataAccumulator

	// flag to safeguard teardown against races
	private boolean fTornDown;

	PotentialLeakMetrics(IAgent agent, String potentialLeakID, String className, String allocationMethod, long allocationTimestamp, String allocationStackTrace, String[] assignedFields, int currentSize, boolean isCurrentlyLeaking)
	{
		fAgent = agent;
		fPotentialLeakID = potentialLeakID;
		fTornDown = false;

		// Note that all of the metrics have the same naming scheme, and apply to a particular collection, so their names look for example like
		//   LeakHunter|HashMap#1:Collection Class
		//   LeakHunter|HashMap#1:Size
		//   LeakHunter|HashMap#1:Field Name
		//   LeakHunter|HashMap#1:Field Name #2
		// and so on
		DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
		fClassNameDataAccumulator = factory.safeGetStringConstantDataAccumulator(buildMetricNameFromSuffix(":Collection Class"), className);
		fAllocationMethodDataAccumulator = (allocationMethod == null? null : factory.safeGetStringConstantDataAccumulator(buildMetricNameFromSuffix(":Allocation Method"), allocationMethod));
		// A negative timestamp means no Allocation Time metric; the null cases skip the other
		// optional metrics too.
		fAllocationTimestampDataAccumulator = (allocationTimestamp < 0? null : factory.safeGetTimestampConstantDataAccumulator(buildMetricNameFromSuffix(":Allocation Time"), allocationTimestamp));
		fAllocationStackTraceDataAccumulator = (allocationStackTrace == null? null : factory.safeGetStringConstantDataAccumulator(buildMetricNameFromSuffix(":Allocation Stack Trace"), allocationStackTrace));

		fCurrentSizeDataAccumulator = factory.safeGetIntegerFluctuatingCounterDataAccumulator(buildMetricNameFromSuffix(":Size"));
		fCurrentlyLeakingDataAccumulator = factory.safeGetStringEveryEventDataAccumulator(buildMetricNameFromSuffix(":Currently Leaking"));

		fFieldNameDataAccumulators = new ArrayList();
		addAssignedFields(assignedFields);
		updateSize(currentSize);
		updateCurrentlyLeaking(isCurrentlyLeaking);
	}

	private String buildMetricNameFromSuffix(String suffix)
	{
		return "LeakHunter|" + fPotentialLeakID + suffix;
	}

	/**
	 * The first field keeps the plain name; later fields get a suffix, e.g. index 2 gives ":Field
	 * Name #2".
	 */
	private String buildFieldNameMetricNameFromIndex(int index)
	{
		String name = buildMetricNameFromSuffix(":Field Name");
		if(index > 1)
		{
			name = name + " #" + String.valueOf(index);
		}
		return name;
	}

	/**
	 * Updates all values.
	 */
	public void updateValues(int currentSize, boolean isCurrentlyLeaking)
	{
		// note that allocation isn't updated since it should never change
		updateSize(currentSize);
		updateCurrentlyLeaking(isCurrentlyLeaking);
	}

	private void updateSize(int currentSize)
	{
		// A shut-off metric is left at its last value rather than updated.
		if(!fAgent.IAgent_isMetricShutOff(fCurrentSizeDataAccumulator.IDataAccumulator_getMetric()))
		{
			fCurrentSizeDataAccumulator.IIntegerCounterDataAccumulator_setValue(currentSize);
		}
	}

	private void updateCurrentlyLeaking(boolean isCurrentlyLeaking)
	{
		if(!fAgent.IAgent_isMetricShutOff(fCurrentlyLeakingDataAccumulator.IDataAccumulator_getMetric()))
		{
			// the accumulator takes strings, so the boolean is sent in its string form
			String value = (isCurrentlyLeaking? Boolean.TRUE : Boolean.FALSE).toString();
			fCurrentlyLeakingDataAccumulator.IStringEveryEventDataAccumulator_addString(value);
		}
	}

	/**
	 * @param fields array of field names (Strings); the first null entry ends the list
	 */
	private void addAssignedFields(String[] fields)
	{
		for(int fieldII = 0; fieldII < fields.length; fieldII++)
		{
			String field = fields[fieldII];
			if(field == null)
			{
				break;
			}
			addAssignedField(field);
		}  // for each field name
	}

	/**
	 * Registers a Field Name metric for the given field, unless the metrics have already been torn down.
	 */
	public synchronized void addAssignedField(String field)
	{
		// Once torn down, new fields are ignored, so no metric is registered that tearDown() would
		// never remove.
		if(!fTornDown)
		{
			// The index is 1-based, counting fields already registered.
			int index = fFieldNameDataAccumulators.size() + 1;

			// $metric registration$
			IStringConstantDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetStringConstantDataAccumulator(buildFieldNameMetricNameFromIndex(index), FieldRecord.getFullyQualifiedFieldName(field));
			fFieldNameDataAccumulators.add(accumulator);
		}
	}

	/**
	 * Removes all accumulators
	 */
	public synchronized void tearDown()
	{
		// The flag makes repeated teardown harmless; each accumulator is removed from the factory
		// only once.
		if(!fTornDown)
		{
			fTornDown = true;

			// $metric unregistration
			DataAccumulatorFactory factory = fAgent.IAgent_getDataAccumulatorFactory();
			factory.removeDataAccumulator(fClassNameDataAccumulator);
			if(fAllocationMethodDataAccumulator != null)
			{
				factory.removeDataAccumulator(fAllocationMethodDataAccumulator);
			}
			if(fAllocationTimestampDataAccumulator != null)
			{
				factory.removeDataAccumulator(fAllocationTimestampDataAccumulator);
			}
			if(fAllocationStackTraceDataAccumulator != null)
			{
				factory.removeDataAccumulator(fAllocationStackTraceDataAccumulator);
			}

			factory.removeDataAccumulator(fCurrentSizeDataAccumulator);
			factory.removeDataAccumulator(fCurrentlyLeakingDataAccumulator);

			for(Iterator iterator = fFieldNameDataAccumulators.iterator(); iterator.hasNext();)
			{
				IDataAccumulator accumulator = (IDataAccumulator)iterator.next();
				factory.removeDataAccumulator(accumulator);
			}
		}
	}
}
