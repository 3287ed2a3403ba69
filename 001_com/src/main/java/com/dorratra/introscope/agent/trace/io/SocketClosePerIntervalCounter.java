/*
 * Counts closes of Socket and ServerSocket objects per interval. allocateTracer admits only
 * unclamped sockets that are still open and returns the factory itself as the tracer. Unless one
 * of two low overhead modes is active, finishTrace bumps the close counter in the invocation's
 * SocketFormatMetricsCache. Before that it calls the inherited getAccumulator if the cache has no
 * accumulator at position 4. createDataAccumulator names that accumulator with quickFormat and
 * obtains it as a long interval counter.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;
import java.net.Socket;

public class SocketClosePerIntervalCounter 
extends ASocketCounter 
implements com.dorratra.introscope.agent.trace.ITracer
{
//-------------------
// Instance Variables
//-------------------

protected final ReentrancyLevel fReentrancyLevel = 
	calculateReentrancyLevel(ReentrancyLevel.kNone);



//---------------------------
// Constructors/Destructors
//---------------------------

public SocketClosePerIntervalCounter(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject)
{
	super(agent, parameters, probe, sampleTracedObject);
}


//------------------------(Methods)
// Public Instance Methods
//------------------------

@Override
public final ITracer ITracerFactory_allocateTracer(
		int privateTracerId,
		InvocationData invocationData)
{
	// Clamped sockets are never counted.
	if (invocationData.isSocketClamped()) {
		return null;
	}
	// private tracer id is unused.
	Object invocationObj = invocationData.getInvocationObject();
	// Only Socket and ServerSocket targets are traced; a null or any other target gets no tracer.
	if(invocationObj==null){
		return null;
	}
	if(invocationObj instanceof Socket){
		try{
			Socket socket = (Socket)invocationObj;
			if(socket.isClosed()){
				// An already-closed socket is not counted again, and the invocation is told to
				// skip the intelligent tracer for this method.
				invocationData.skipIntelligentTracerForThisMethod();
				return null;
			}
			return this;
		}catch(Exception ex){
			// If isClosed itself throws, the call is still traced and counted.
			return this;
		}
	}else if(invocationObj instanceof ServerSocket){

		try{
			ServerSocket socket = (ServerSocket)invocationObj;
			if(socket.isClosed()){
				invocationData.skipIntelligentTracerForThisMethod();
				return null;
			}
			return this;
		}catch(Exception ex){
			return this;
		}
	}else{
		return null;
	}
}

@Override
protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData){
	
    // The counter's name comes from quickFormat at position 4, the same slot finishTrace checks in
    // the cache. A null name yields no accumulator.
    String metricName = quickFormat(invocationData,this.getMetricPosition());
  
    if(metricName != null)
    {        
        ILongIntervalCounterDataAccumulator newCounter = getDataAccumulatorFactory().
        		safeGetLongIntervalCounterDataAccumulator(metricName);
            
        return newCounter;
    }    

	return null;
}

@Override public final ReentrancyLevel 
ITracerFactory_getReentrancyLevel()
{
	return fReentrancyLevel;
}


@Override public final boolean
ITracerFactory_isShutoff()
{
	return false; // never shutoff...
}


@Override public final void 
ITracer_startTrace(
		int privateTracerId,
		InvocationData invocationData)
{
	// do nothing, finish implements the logic...
}


@Override public final void 
ITracer_finishTrace(
		int privateTracerId,
		InvocationData invocationData)
{	
	
	// In these two low overhead modes no close is counted, although the tracer was still
	// allocated.
	if (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()
			|| OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()) {
			return;
	}
	// Counts only calls that returned normally for an invocation that requires and has a socket
	// resource; a thrown exception means no close is recorded.
	if(invocationData.isSocketRequired() && invocationData.hasSocketResource() && !invocationData.hasInvocationThrownException())
    {
		SocketFormatMetricsCache cache=(SocketFormatMetricsCache)invocationData.getPartialSocketFormattedName();
		// The inherited getAccumulator is called only while the cache holds no accumulator at
		// position 4.
		if(cache.getAccumulators(4)==null){
			getAccumulator(invocationData);
		}
    	cache.addToCloseCounter();
        
    }

}

@Override public final void 
ITracerFactory_releaseTracer(
		int privateTracerId,
		ITracer tracer)
{
	// nothing to do
}


//-----------------------
// Protected Class Methods
//-----------------------

	@Override
	protected final int getMetricPosition() {
		// Used for naming in createDataAccumulator, while finishTrace checks a literal 4, so the
		// two must be changed together.
		return 4;
	
	}
}
