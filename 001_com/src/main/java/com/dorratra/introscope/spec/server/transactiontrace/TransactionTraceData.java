/*
 * Wraps one transaction trace, holding the agent that reported it and the root component of its
 * call tree. It exposes the trace as an event through IEventData and IEventDataHeader, mostly by
 * reading root parameters such as "Trace Type", "Trace ID" and "IP Group". Only the agent and the
 * root are serialized. The traceId set by setEventID is not written, and getEventID uses it only
 * when the root has no "Trace ID". Static helpers handle result arrays whose last entry may be a
 * clamp trace of type "CL" that carries the total result count.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class TransactionTraceData implements Externalizable, IEventData, IEventDataHeader
{
	private static final long serialVersionUID= -8804305358554459447L;
	private AgentName fAgent;
	private TransactionComponentData fRootComponent;
	private String traceId;

	public TransactionTraceData()
	{
	}

	public TransactionTraceData(AgentName agent, TransactionComponentData rootComponent)
	{
		Assertion.wilyAssert(agent != null);
		fAgent= agent;
		fRootComponent= rootComponent;
	}
	public AgentName getAgent()
	{
		return fAgent;
	}

	public void setAgent(AgentName agent)
	{
		Assertion.wilyAssert(agent != null);
		fAgent= agent;
	}

	public AgentName getRepresentedAgent()
	{
		// A browser trace gets an agent built from the root's "IP" and the last '|' segment of "IP
		// Group". Example: "Group|Sub|Office" gives process "Office", and with no '|', lastIndexOf
		// gives -1 so the whole string is used. If the name cannot be built, the reporting agent
		// is returned instead.
		boolean isBrowserResponseTime= isBrowserResponseTime();
		if(isBrowserResponseTime)
		{
			String host = fRootComponent.getParameterValue("IP");
			String process= fRootComponent.getParameterValue("IP Group");
			process = process.substring(process.lastIndexOf('|') + 1);
			try
			{
				return AgentName.getAgentName("*Superdomain*", host, process, "Web Browser");
			}
			catch (BadlyFormedNameException e)
			{
			}
		}
		return fAgent;

	}

	public TransactionComponentData getRootComponent()
	{
		return fRootComponent;
	}

	public IEventDataNode getRootDataNode()
	{
		return fRootComponent;
	}

	public int getAllComponentCount()
	{
		return fRootComponent.getAllComponentCount();
	}

	public String getDescription()
	{
		return getRootComponent().getDescription();
	}

	public Set getCorrelationKeys()
	{
		// Keys are gathered into a fresh set and returned as an unmodifiable view, so callers
		// cannot change it.
		Set keys= new HashSet();
		getRootComponent().addCorrelationKeys(keys);
		return Collections.unmodifiableSet(keys);
	}

	public IEventDataHeader getHeader()
	{
		// The trace is its own header, so header methods read the same root component.
		return this;
	}

	public String getEventID()
	{
		TransactionComponentData root= getRootComponent();
		String id= root.getParameterValue("Trace ID");

		if(null == id)
		{
			id= traceId;
		}
		return id;
	}

	public void setEventID(String traceId)
	{
		this.traceId= traceId;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// readExternal reads the agent and then the root, so this write order must match it.
		out.writeObject(fAgent);
		out.writeObject(fRootComponent);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fAgent= (AgentName)in.readObject();
		fRootComponent= (TransactionComponentData)in.readObject();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof TransactionTraceData))
		{
			return false;
		}
		TransactionTraceData ttd= (TransactionTraceData) o;
		// Two traces are equal only when both their agents and their root components are equal.
		if (ttd.fAgent.equals(fAgent))
		{
			return fRootComponent.equals(ttd.fRootComponent);
		}
		return false;
	}

	public String toString()
	{
		// Date reads the root start time as milliseconds since the epoch.
		return fRootComponent.getDescription() + " at " + new Date(fRootComponent.getStartTime());
	}

	public int hashCode()
	{
		Assertion.wilyAssert(fAgent != null);
		Assertion.wilyAssert(fRootComponent != null);
		return fAgent.hashCode() ^ fRootComponent.hashCode();
	}

	public boolean isBrowserResponseTime()
	{
		if(getRootComponent().getParameterValue("IP Group") != null)
		{
			return true;
		}
		return false;
	}

	public String getEventType()
	{
		return getRootComponent().getParameterValue("Trace Type");
	}

	public long getStartTime()
	{
		return getRootComponent().getStartTime();
	}

	public String getTimeZone()
	{
		return getRootComponent().getTimeZone();
	}

	public long getDuration()
	{
		return getRootComponent().getDuration();
	}

// note - the following deal with the "Clamp" node
// the "Clamp" node is present in the list of data when
// it is part of the transaction trace
// the "Clamp" node needs to be removed before
// it is interpreted as part of the transaction list

	/**
	 *
	 * @param data An array of IEventDataHeaders, with the last header representing the
	 * "clamp" trace, or possibly the clamp has not been received.
	 * @return The total result count reported by the clamp trace, or the array length if there is no clamp trace
	 */
	public static int getClampedTotalResults(IEventDataHeader[] data)
	{
		int totalResults= data.length;

		// The count changes only when the last entry is a TransactionTraceData of type "CL" in any
		// case; its "Total Results" is then parsed. Example: three headers ending in a clamp that
		// reports "250" give 250, and three without a clamp give 3. A non-numeric value throws
		// NumberFormatException.
		if ( (data.length > 0) && (data[data.length - 1] instanceof TransactionTraceData) )
		{
			TransactionComponentData clampData= null;
			TransactionTraceData ttd= (TransactionTraceData)data[data.length - 1];
			if ("CL".equalsIgnoreCase(((TransactionTraceData)data[data.length - 1]).getRootComponent().getParameterValue("Trace Type")) )
			{
				clampData= ttd.getRootComponent();
				String value= clampData.getParameterValue("Total Results");
				totalResults= Integer.parseInt(value);
			}
		}

		return totalResults;
	}

	public static IEventDataHeader[] getClampedHeaders(IEventDataHeader[] data)
	{
		int length= data.length;
		// With a clamp last, a new array without it is returned, so four entries give three.
		// Otherwise the same array object comes back.
		if ( (length > 0) && ("CL".equalsIgnoreCase(data[length - 1].getEventType())) )
		{
			length--;
			IEventDataHeader[] dataCopy= new IEventDataHeader[length];
			System.arraycopy(data, 0, dataCopy, 0, length);
			return dataCopy;
		}
		return data;
	}
	/**
	 * NOTE NOTE - this method currently includes the "Clamp" trace
	 */
	public static TransactionTraceData[] castEventsToTransactions(IEventData[] data) throws ClassCastException
	{
		// System.arraycopy checks each element's type, and an element that is not a
		// TransactionTraceData makes it throw ArrayStoreException.
		TransactionTraceData[] dataCopy= new TransactionTraceData[data.length];
		System.arraycopy(data, 0, dataCopy, 0, data.length);
		return dataCopy;
	}

	/**
	 * NOTE NOTE - this method currently includes the "Clamp" trace
	 */
	public static TransactionTraceData[] castEventHeadersToTransactions(IEventDataHeader[] data) throws ClassCastException
	{
		TransactionTraceData[] dataCopy= new TransactionTraceData[data.length];
		System.arraycopy(data, 0, dataCopy, 0, data.length);
		return dataCopy;
	}

	public Set getParameterNamesForRootNode()
	{
		return getRootComponent().getParameterNames();
	}

	public String getParameterValueFromRootNode(String name)
	{
		return getRootComponent().getParameterValue(name);
	}
}
