/*
 * Adds a CorID header to a Spring-style client HTTP request. Start assigns a component ID, gets
 * the headers object by calling getHeaders on the traced object through reflection, and calls
 * add("CorID", value) on it; any Throwable is logged and swallowed. Finish decrements the
 * correlation count.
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

import java.lang.reflect.Method;

public class GenericSpringClientCorrelationTracer extends BaseClientCorrelationTracer
{
	private static Module sModule = new Module("GenericSpringClientCorrelationTracer");
	private ReentrancyLevel fReEntryLeveL;
    public GenericSpringClientCorrelationTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification
																, Object sample ) 
	{
		super( agent, attributeListing, probeIdentification, sample );
		fReEntryLeveL = calculateReentrancyLevel( ReentrancyLevel.kNone ) ;
	}	

    public void ITracer_startTrace( int index, InvocationData data )
	{
        try
        {
        	createComponentID(data);
        	CorrelationId cid = new CorrelationId();
			String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
			Object clientHttpRequestObject = data.getInvocationObject();
			Class clientHttpRequestClass = clientHttpRequestObject.getClass();
			Class[] params = {};
			// getMethod finds only public methods, including inherited ones; a missing method
			// throws NoSuchMethodException, which is caught below.
			Method getHeadersMethod = clientHttpRequestClass.getMethod("getHeaders", params);
			// Needed when the public method sits on a class that is not public, where invoke would
			// otherwise throw IllegalAccessException.
			getHeadersMethod.setAccessible(true);
			// Method.invoke treats a null argument array as no arguments.
			Object httpHeadersObject = getHeadersMethod.invoke(clientHttpRequestObject, null);
			ReflectionUtils.invokeMethodOnObject(httpHeadersObject, "add", new Class[] {String.class, String.class}, new Object[] {"CorID", correlationString});
        }
        catch( Throwable e )
        {
        	// Catching Throwable also covers errors and a null invocation object, which fails at
        	// getClass.
        	getAgent().IAgent_getModuleFeedback().error( sModule, "ITracer_startTrace unable to execute add : " + e);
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
