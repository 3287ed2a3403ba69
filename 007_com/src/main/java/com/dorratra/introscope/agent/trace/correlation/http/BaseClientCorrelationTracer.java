/*
 * Base for the HTTP client correlation tracers. It shuts a tracer off when the virtual stack
 * already has an end boundary, and it gives each invocation a component ID, sent out as Caller
 * Component ID in the shared cross-process data and reported back as the Component ID parameter
 * through the callback.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.TraceComponentCounter;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public abstract class BaseClientCorrelationTracer extends ASingleInstanceTracerFactory implements IInvocationDataParameterCallback 
{
	public static final TraceComponentCounter	componentCounter	= TraceComponentCounter.getInstance();
	
	public BaseClientCorrelationTracer() {
		super();
	}

	public BaseClientCorrelationTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject ) {
		super( agent, parameters, probe, sampleTracedObject );
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return hasAnotherBackend();
	}

	/**
	 * Protected so a subclass can change when the tracer counts as shut off.
	 */
	protected boolean hasAnotherBackend()
	{
		return VirtualStack.staticHasEndBoundary();
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters( InvocationData data, Map parameters )
	{
		// Copies the ID stored by createComponentID into the reported parameters; with no ID,
		// nothing is added.
		String componentID = (String) data.get("Component ID");
		if(componentID != null)
		{
			parameters.put("Component ID", componentID);
		}
	}

	public void createComponentID(InvocationData data)
	{
		// Repeat calls on the same InvocationData keep the first ID; without shared cross-process
		// data, no ID is made and the callback is not registered.
		if(data.get("Component ID") == null)
		{
			SharedCrossProcessData cache = data.getSharedCrossProcessData();
			if (cache != null)
			{
				data.setParameterCallback( this );
				String id = TraceComponentCounter.getNextValueAsString() ;
				cache.addParamOut("Caller Component ID", id);
				data.put("Component ID", id);
			}
		}
	}
}
