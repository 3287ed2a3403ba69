package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * This class tracks individual invocations of a method call.
 * 
 * If an invocation of the method passes a certain time threshold,
 * the invocation count shall be posted to one metric, and otherwise the count shall be 
 * posted to another count.  A count is only posted while its accumulator is not shut off.
 * 
 * Parameters for configuration of the Threshold method timer:
 * 
 * the threshold: this threashold is an integer value, representing the number of
 *                milliseconds to consider for the threshold.
 *  
 * 
 */
public final class ThresholdMethodTimer extends ASingleInstanceTracerFactory
{
  /**
   * the threshold value of milliseconds that specifies the range
   */
  private final int fThresholdInMillis;
  
  /**
   * the invocation count that fall under the classes elapsed time threashold
   */
  private volatile IIntegerRateDataAccumulator fUnderThresholdRate;

  /**
   * the invocation count that fall over the classes elapsed time threashold
   */
  private volatile IIntegerRateDataAccumulator fOverThresholdRate;
  
  
  /**
   * Create the tracer factory.  Constructor is only called by the dynamic class
   * runtime.
   * @param parentAgent the agent that is using this dynamic class.
   */
  public ThresholdMethodTimer(IAgent parentAgent,
  		                     AttributeListing parameters,
  		                     ProbeIdentification probe,
  		                     Object sampleTracedObject)
  {
  	super(parentAgent, parameters, probe, sampleTracedObject);
    
    // With no "threshold" parameter this stays -1, so any elapsed time of zero or more is counted
    // as over the threshold.
    fThresholdInMillis = getIntegerParameter("threshold", -1);

    Assertion.wilyAssert(false);
  }

  
  /**
   * Get the ITracer reentrancy requirement.
   * 
   * @return the ReentrancyLevel value outlining the kind of method reentrancy support required.
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    // Each invocation's start time sits in its own InvocationData and the factory keeps no
    // per-call state, so no reentrancy support is asked for.
    return ReentrancyLevel.kNone;
  }
  

  /**
   * Deteremine if this tracer factory is shut off.  Returns true when all instances of ITracer need not 
   * be created, and that all live instances that may exist be finished.
   * 
   * @return the shut off (terminated) state of this factory
   */
  public boolean ITracerFactory_isShutoff()
  {
    // This factory is never shut off; gating happens per accumulator in ITracer_finishTrace.
    return false;
  }
  

  /**
   * Notify the ITracer instance that a traced operation has started.
   * 
   * @param packedFields the packed field settings
   * @param data the data gathering structure to supply ITracer with method invocation data
   */
  public void ITracer_startTrace(int packedFields,
  		                           InvocationData data)
  {
    // The start time is stored in the per-invocation data so ITracer_finishTrace can read the
    // elapsed time from the same object.
    data.storeWallClockStartTime();
  }
  

  /**
   * Notify the ITracer instance that a traced operation has finished.
   * 
   * @param packedFields the packed field settings
   * @param data the method invocation data
   */
  public void ITracer_finishTrace(@SuppressWarnings("unused") int packedFields,
  		                            InvocationData data)
  {
    IIntegerRateDataAccumulator rate = null;

    // The comparison is strict: with a threshold of 500, a 500 ms call counts as under and a 501
    // ms call counts as over.
    if (data.getWallClockElapsedTime() > fThresholdInMillis)
    {
      //
      // the invocation took longer than the threshold
      //
      rate = getOverThresholdRate(data);
    }
    else
    {
      //
      // the invocation stayed within the threshold
      //
      rate = getUnderThresholdRate(data);
    }
    //
    // log the rate as long as it hasn't been turned off
    //
    if (!rate.IDataAccumulator_isShutOff())
    {
      // Exactly one incident is added per finished invocation, to only one of the two
      // accumulators.
      rate.IIntegerRateDataAccumulator_addSingleIncident();
    }
  }

  
  /**
   * Get the top level rate for all method invocations that are over the value of the threashold.
   * @param data method invocation data
   * @return an IIntegerRateDataAccumulator
   */
  private final IIntegerRateDataAccumulator getOverThresholdRate(InvocationData data)
  {
    // With caching, one accumulator is made lazily and shared by every invocation. Without it, the
    // name depends on each invocation's data, so it is looked up on every call.
    if (canUseCaching())
    {
      if (fOverThresholdRate == null)
      {
        // Double-checked locking: the field is volatile, so a thread that sees it non-null also
        // sees the fully built accumulator.
        synchronized(this)
        {
          //
          // check again, must not overwrite an accumulator already created
          //
          if (fOverThresholdRate == null)
          {
            fOverThresholdRate = createOverThresholdRate(getFormattedName());
          }
        }
      }
      return fOverThresholdRate;
    }

    return createOverThresholdRate(formatParameterizedName(data));
  }

  
  /**
   * create a new over threashold rate 
   * @param formattedName
   * @return an IIntegerRateDataAccumulator
   */
  private final IIntegerRateDataAccumulator createOverThresholdRate(String formattedName)
  {
  	// The name is the formatted name plus a fixed suffix, e.g. "X" gives "X:Over Threshold Count".
  	// 32 is only the initial capacity and the builder grows past it.
  	StringBuilder name = new StringBuilder(32);
  	name.append(formattedName);
  	name.append(":");
  	name.append("Over Threshold Count");
  	
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(name.toString());
  }
  
  

  /**
   * Get the top level rate for all method invocations that are under the value of the threashold.
   * @param data - method invocation data
   * @return an IIntegerRateDataAccumulator
   */
  public IIntegerRateDataAccumulator getUnderThresholdRate(InvocationData data)
  {
  	// Same caching rule as getOverThresholdRate; the two accumulators are created independently
  	// under the same lock.
  	if (canUseCaching())
    {
      if (fUnderThresholdRate == null)
      {
        synchronized(this)
        {
          //
          // check again, must not overwrite an accumulator already created
          //
          if (fUnderThresholdRate == null)
          {
            fUnderThresholdRate = createUnderThresholdRate(getFormattedName());
          }
        }
      }
      return fUnderThresholdRate;
    }

    return createUnderThresholdRate(formatParameterizedName(data));
  }
  
  /**
   * create a new accumulator for tracking calls under our threashold value
   * @param formattedName
   * @return IIntegerRateDataAccumulator
   */
  private final IIntegerRateDataAccumulator createUnderThresholdRate(String formattedName)
  {
    StringBuilder name = new StringBuilder(32);
    name.append(formattedName);
    name.append(":");
    name.append("Under Threshold Count");
  	
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(name.toString());
  }

}
