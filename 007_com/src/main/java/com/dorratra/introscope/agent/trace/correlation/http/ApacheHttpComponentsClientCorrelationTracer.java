/*
 * Adds a CorID header to an outgoing request of the instrumented HTTP client. Start picks the
 * request object from the invocation parameters, assigns a component ID, and calls setHeader on it
 * by reflection with a value from a new CorrelationId; failures are logged and swallowed. Finish
 * decrements the correlation count.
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

public class ApacheHttpComponentsClientCorrelationTracer extends BaseClientCorrelationTracer
{
	private static Module sModule = new Module("ApacheHttpComponentClientCorrelationTracer");
	private ReentrancyLevel fReEntryLeveL;
    public ApacheHttpComponentsClientCorrelationTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification
																, Object sample ) 
	{
		super( agent, attributeListing, probeIdentification, sample );
		fReEntryLeveL = calculateReentrancyLevel( ReentrancyLevel.kNone ) ;
	}	

    public void ITracer_startTrace( int index, InvocationData data )
	{
        try
        {
        	Object reqObj = data.getInvocationParameterAsObject(0);
        	// The request is the first parameter unless that parameter is null or exactly
        	// org.apache.http.HttpHost, as in execute(host, request), where the request is the
        	// second; the name comparison does not match subclasses of HttpHost.
        	if(reqObj == null || reqObj.getClass().getName().equals("org.apache.http.HttpHost"))
        	{
        		reqObj = data.getInvocationParameterAsObject(1);
        	}
        	
        	createComponentID(data);
        	CorrelationId cid = new CorrelationId();
			String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
			
			// setHeader overwrites an existing header of that name instead of adding a second
			// CorID.
			ReflectionUtils.invokeMethodOnObject(reqObj , "setHeader", 
	        									new Class[] {String.class, String.class}, 
	        									new Object[] {"CorID", correlationString});
        }
        catch( Exception ex )
        {
        	getAgent().IAgent_getModuleFeedback().error( sModule, "ITracer_startTrace unable to execute addHeader : " + ex );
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
