/*
 * Describes one agent monitor event as a flat map of string parameters. The nested Builder fills
 * the map with the four required values and a creation timestamp, then accepts optional entries.
 * The constructor rejects a map missing any required key. The built event exposes the map
 * read-only through the IEventDataNode getters, serializes it as a single object, and sorts newest
 * first by timestamp.
 */
package com.dorratra.apm.spec.server.beans.clamp;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * This provides the generic agent monitor metric events.
 */

public class AgentMonitorEventContext implements IEventDataNode, Externalizable, Comparable
{
    /**
     * Keys of the parameter map; getStartTime reads TIMESTAMP and getResource reads EVENT_SOURCE,
     * so these two must stay in step with the Builder.
     */
    private static final String kEventSourceParameterName = "EVENT_SOURCE";
    private static final String kEventTypeParameterName = "EVENT_TYPE";
    private static final String kCurrentValueParameterName = "CURRENT_VALUE";
    private static final String kEventThresholdParamName = "THRESHOLD";
    private static final String kEventTimestampParamName = "TIMESTAMP";
    private static final String kEventActiveParamName = "ACTIVE";
    private static final String kEventContextualInfo = "EVENT_CONTEXTUAL_INFO";

    private static final String kEventMetricParamName = "EVENT_METRIC";
    private static final String kEventMetricAttrTypeParamName = "EVENT_METRIC_ATTRTYPE";

    private static final long serialVersionUID = -5863172218276854319L;

    public static class Builder
    {
	
	/**
	 * build passes this same map to the event without copying it, so builder calls made after
	 * build still change that event's parameters.
	 */
	Map contextualMap = new HashMap();

	/**
	 *
	 * @param eventSource The source fo the event : required 
	 * @param eventType type of event : required
	 * @param threshold Threshold for the event : required
	 * @param currentValue current Value : required 
	 */
	public Builder(String eventSource, String eventType, Number threshold, Number currentValue)
	{
	    	contextualMap.put(kEventSourceParameterName, eventSource);
	    	contextualMap.put(kEventTypeParameterName, eventType);
	    	// Both numbers are cut to an int before being stored as text, so 7.9 is stored as "7";
	    	// a null Number throws NullPointerException here, before any validation.
	    	contextualMap.put(kCurrentValueParameterName, String.valueOf(currentValue.intValue()));
	    	contextualMap.put(kEventThresholdParamName, String.valueOf(threshold.intValue()));
	    	// Default start time is when the builder was created; timestamp() replaces it.
	    	contextualMap.put(kEventTimestampParamName, String.valueOf(System.currentTimeMillis()));
	}
	
	public Builder context(String contextualInfo)
	{
	    // Every optional setter goes through contextParameter, which can also overwrite the
	    // required keys; a null written over one of them makes build throw.
	    this.contextParameter(kEventContextualInfo, contextualInfo);
	    return this;
	}
	
	public Builder active(boolean state)
	{
	    this.contextParameter(kEventActiveParamName, String.valueOf(state));
	    return this;
	}

	public Builder timestamp(long timestamp)
	{
	    this.contextParameter(kEventTimestampParamName, String.valueOf(timestamp));
	    return this;
	}
	
	public Builder contextParameter(String contextParam, String value)
	{
		contextualMap.put(contextParam, value);
		return this;
	}
	
	public AgentMonitorEventContext build()
	{
	    return new AgentMonitorEventContext(this);
	}
    }
    
    private Map contextualMap = null;
    private static final String kErrorMsg = "[One of the required parameters : Event Source, Event Type, Threshold, or Current Value is missing]";

    /**
     * Needed by Externalizable to recreate the object; the map stays null until readExternal runs,
     * so getters fail before then.
     */
    public AgentMonitorEventContext()
    {
    }

    public AgentMonitorEventContext(Builder builder)
    {
	final Map params = builder.contextualMap;
	// Only null values are rejected; empty strings pass. TIMESTAMP is not checked.
	if(params.get(kEventSourceParameterName) == null
		|| params.get(kEventThresholdParamName) == null 
		|| params.get(kEventTypeParameterName) == null 
		|| params.get(kCurrentValueParameterName) == null)
	{
	    throw new IllegalArgumentException(kErrorMsg);
	}
	this.contextualMap = builder.contextualMap;
    }

    public long getStartTime()
    {
	// A TIMESTAMP replaced through contextParameter with non-numeric text makes this throw
	// NumberFormatException.
	Long time = Long.valueOf((String)contextualMap.get(kEventTimestampParamName));
	return time.longValue();
    }

    public long getDuration()
    {
	return 0L;
    }

    public Map getParameters()
    {
	// Read-only view over the live map, so later builder writes still show through it.
	return Collections.unmodifiableMap(this.contextualMap);
    }

    public Set getParameterNames()
    {
	return Collections.unmodifiableSet(this.contextualMap.keySet());
    }

    public String getParameterValue(String name)
    {
	return (String)this.contextualMap.get(name);
    }

    public int getSubNodeCount()
    {
	return 0;
    }

    public IEventDataNode getSubNode(int index)
    {
	return null;
    }

    public String getResource()
    {
	return (String)this.contextualMap.get(kEventSourceParameterName);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
	// The whole state is one map object, and readExternal must read back exactly that one object.
	out.writeObject(this.contextualMap);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
	this.contextualMap = (Map)in.readObject();
    }

    public int compareTo(Object obj)
    {
	     // A null argument or one of a different class compares as equal (0).
	     if ((obj == null) ||
	         !this.getClass().getName().equals(obj.getClass().getName())) {
	       return 0;
	     }
	     // Reverse order by start time: this at 1000 versus other at 2000 returns 1, so the later
	     // event sorts first.
	     if (this.getStartTime() <  ((AgentMonitorEventContext)obj).getStartTime())
	    	 return 1; 
	     else if (this.getStartTime() >  ((AgentMonitorEventContext)obj).getStartTime())
	    	 return -1;
	     else
	    	 return 0;
    }

}
