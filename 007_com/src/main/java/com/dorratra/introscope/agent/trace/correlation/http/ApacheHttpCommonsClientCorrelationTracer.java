/*
 * Adds a CorID correlation header to an outgoing HTTP request made through the instrumented
 * client. On start it assigns a component ID through the base class, builds the header value from
 * a new CorrelationId, and calls addRequestHeader by reflection on the invocation's second
 * parameter; on finish it decrements the correlation count. Any failure in start is logged to the
 * agent's feedback channel and swallowed, so the traced call still runs.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class ApacheHttpCommonsClientCorrelationTracer extends BaseClientCorrelationTracer
{
	private static Module sModule = new Module("ApacheHttpCommonClientCorrelationTracer");
	private ReentrancyLevel fReEntryLeveL;
    public ApacheHttpCommonsClientCorrelationTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification
    		, Object sample ) 
	{
		super( agent, attributeListing, probeIdentification, sample );
		// Computed once here and returned unchanged by ITracerFactory_getReentrancyLevel.
		fReEntryLeveL = calculateReentrancyLevel( ReentrancyLevel.kNone ) ;
	}	

    public void ITracer_startTrace( int index, InvocationData data )
	{
        try
        {
        	createComponentID(data);
        	CorrelationId cid = new CorrelationId();
			String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
			
			// Calling the method by name through reflection avoids a compile-time link to the
			// client library; a missing method or a null parameter ends in the catch below.
			ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "addRequestHeader", 
	        									new Class[] {String.class, String.class}, 
	        									new Object[] {"CorID", correlationString});
        }
        catch( Exception ex )
        {
        	getAgent().IAgent_getModuleFeedback().error( sModule, "ITracer_startTrace unable to execute addRequestHeader : " + ex );
        }
    }

    public void ITracer_finishTrace( int index, InvocationData data )
    {
    	CorrelationId cid = new CorrelationId();
    	cid.decrementCorrelationCount();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
    	return  fReEntryLeveL;
    }
}
