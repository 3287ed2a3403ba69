/*
 * Application name tracer whose owner lookup falls back through three sources in a fixed order.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

public class AppMapLazyNameTracer extends AppMapApplicationNameTracer implements IOSGiClassPlugin
{

    public AppMapLazyNameTracer()
    {
        super();
    }

    public AppMapLazyNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Tries the parent, then the invocation object, then configuration, and returns the first
     * owner that is non-null and not a null instance; if all three fail it returns null rather
     * than a null-instance owner.
     */
    protected IAppMapOwner getOwner(InvocationData data)
    {
    	IAppMapOwner owner = getOwnerFromParent();
    	
    	if(owner != null && !owner.isNullInstance())
    	{
    		return owner;
    	}
    	
    	owner = getOwnerFromInvocationObject(data);
    	if(owner != null && !owner.isNullInstance())
    	{
    		return owner;
    	}
    	
    	owner = getOwnerFromConfiguration();
    	if(owner != null && !owner.isNullInstance())
    	{
    		return owner;
    	}
    	
    	return null;
    }

	public Class getPluginClass() {
		return AppMapLazyNameTracer.class;
	}

	public String getName() {
		return AppMapLazyNameTracer.class.getName();
	}

    
}
