/*
 * Collects why a trace was triggered automatically. Each addTraceComponent call marks the status
 * as tracing, ORs in the priority flag and records a reason/identifier pair. The shorter overloads
 * pass no identifier and no priority. getReason and getIdentifier report the first recorded pair.
 */
package com.dorratra.introscope.agent.trace.automatic;

import java.util.ArrayList;
import java.util.List;

public class AutoTracingCollectStatus
{
	private List fTriggerComponents = new ArrayList();
	private boolean fTrace;
	private boolean isPriorityTrace;
	
	private static final int kMaxLimit = 10;
	
	private void addComponentInfo(AutoTriggerComponent cInfo)
	{
		// Only the first ten components are kept; later calls still set the trace and priority
		// flags but their pair is dropped.
		if(fTriggerComponents.size() < kMaxLimit)
		fTriggerComponents.add(cInfo);		
	}
	
	public boolean shouldTrace()
	{
		return fTrace;
	}
	
	public boolean isPriorityTrace()
	{
		return isPriorityTrace;
	}
	
	public String getReason()
	{
		// Needs at least one addTraceComponent since the last clear(); on an empty list get(0)
		// throws IndexOutOfBoundsException.
		AutoTriggerComponent component = (AutoTriggerComponent)fTriggerComponents.get(0);
		return component.getReason();
	}
	
	public String getIdentifier()
	{
		AutoTriggerComponent component = (AutoTriggerComponent)fTriggerComponents.get(0);
		return component.getIdentifier();
	}
	
	public void addTraceComponent(String reason, String identifier, boolean isPriority)
	{
		fTrace = true;
		// Once any call passes true the flag stays true, and clear() does not reset it.
		isPriorityTrace = isPriorityTrace || isPriority;
		AutoTriggerComponent cInfo = new AutoTriggerComponent(reason, identifier);
		addComponentInfo(cInfo);
	}
	
	public void addTraceComponent(String reason, String identifier)
	{
		addTraceComponent(reason, identifier, false);
	}
	
	public void addTraceComponent(String reason)
	{
		addTraceComponent(reason, null);
	}
	
	public void clear()
	{
		fTrace = false;
		fTriggerComponents.clear();
	}
	
	public List getTriggerComponents()
	{
		// Returns the internal list itself, so a caller's changes alter this status.
		return fTriggerComponents;
	}
}
