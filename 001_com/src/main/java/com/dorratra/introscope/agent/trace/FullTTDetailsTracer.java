/*
 * Adds the formatted resource name as a component on the invocation's blame stack at method entry
 * and removes it at exit, attaching a callback that supplies transaction trace details. When the
 * component tracer asks for parameters, the callback writes the return value, if one exists and
 * nothing was thrown, and each call argument by index into the given map. Values are converted
 * with toString and passed through InvocationData.limitSize.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class FullTTDetailsTracer
extends ASingleInstanceTracerFactory
{
	/**
	 * Holds the invocation data from the start call; the map is set only when the component tracer
	 * calls addParameters.
	 */
	private class ParameterDumper implements IComponentParameterCallback
	{
		private final InvocationData data;
		private Map parameters;
		
		public ParameterDumper(InvocationData data)
		{  this.data = data;  }
		
		public void IComponentParameterCallback_addParameters(Map map)
		{
			this.parameters = map;

			if (data.hasMethodResultAvailable() && !data.hasInvocationThrownException())
				addParam("Return Value", data.getInvocationReturnValueAsObject());
			
			// Arguments are keyed by zero-based index, for example "Method Call Parameter 0" for
			// the first.
			for (int i = 0; i < data.getInvocationParameterCount(); i++)
				addParam("Method Call Parameter " + i, data.getInvocationParameterAsObject(i));
		}
		
		private void addParam(String name, Object value)
		{
			// A null value adds no entry, so a missing key means null, not an empty string.
			if (value == null)
				return;
			else
			{
				// A toString failure is logged at the verbose level and skipped, so the remaining
				// parameters are still added.
				try
				{  this.parameters.put(name, InvocationData.limitSize(value.toString()));  }
				catch (Exception ex)
				{
					getAgent().IAgent_getModuleFeedback().verbose(getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
					getAgent().IAgent_getModuleFeedback().verbose(ex);
				}
			}
		}
	}

	public FullTTDetailsTracer(IAgent agent, AttributeListing dataMap, ProbeIdentification classAndMethodName, Object sampleTracedObject)
	{  super(agent, dataMap, classAndMethodName, sampleTracedObject);  }
	
	public void ITracer_startTrace(int blameStackId, InvocationData invocationData)
	{
		ComponentTracer c = this.getComponentTracer();
		// Start passes true to getStack and finish passes false, and both use the same formatted
		// resource, so add and remove match.
		IBlameStack stack = invocationData.getStack(c, true);
		c.addComponent(stack, this.getFormattedResource(), new ParameterDumper(invocationData));
	}
	
	public void ITracer_finishTrace(int blameStackId, InvocationData invocationData)
	{
		ComponentTracer c = this.getComponentTracer();
		IBlameStack stack = invocationData.getStack(c, false);
		c.removeComponent(stack, this.getFormattedResource());
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{  return ReentrancyLevel.kMethodName;  }
	
	public boolean ITracerFactory_isShutoff()
	{	return false;  }
}
