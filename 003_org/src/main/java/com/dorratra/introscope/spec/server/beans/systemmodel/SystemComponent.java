/*
 * Holds one named, typed component of a system model, together with its agent metric prefix, a
 * property map and a collection of AgentName processes. Identity rests on type and name only, so
 * equal instances may differ in path, properties and processes. The stream constructor reads the
 * same five values in the order writeExternal writes them, so a change to one needs the same
 * change in the other.
 */
package com.dorratra.introscope.spec.server.beans.systemmodel;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class SystemComponent implements IConstructorExternalizable
{
	public SystemComponent(ObjectInput input) throws IOException, ClassNotFoundException
	{
		this(input.readUTF(), input.readUTF(), (AgentMetricPrefix) input.readObject(), (Map) input.readObject(), (Collection) input.readObject());
	}
	
	public SystemComponent(String name, String type, AgentMetricPrefix path, Map properties)
	{
		// The default is an empty HashSet, so adding the same AgentName twice keeps one entry. A
		// collection passed to the five-argument constructor is kept as given and may behave
		// otherwise.
		this(name, type, path, properties, new HashSet());
	}

	/** properties is a map of the component's named properties. */
	public SystemComponent(String name, String type, AgentMetricPrefix path, Map properties, Collection processes)
	{
		fName = name;
		fPath = path;
		fProperties = properties;
		fType = type;
		
		fProcesses = processes;
	}

	public String getName()
	{
		return fName;
	}
	
	public Map getProperties()
	{
		return fProperties;
	}
	
	public String getType()
	{
		return fType;
	}
	
	public AgentMetricPrefix getPath()
	{
		return fPath;
	}
	
	public void addProcess( AgentName process)
	{
		fProcesses.add(process);
	}
	
	public void removeProcess(AgentName process)
	{
		fProcesses.remove(process);
	}
	
	public AgentName[] getProcesses()
	{
		// A zero-length array makes toArray allocate a new array of exact size, so callers get an
		// array they can change without touching fProcesses.
		return (AgentName[]) fProcesses.toArray(new AgentName[0]);
	}
	
	/** Uniquely defined by type and name */
	public boolean equals(Object obj)
	{
		if ( obj instanceof SystemComponent )
		{
			SystemComponent other = (SystemComponent) obj;
			if ( fName.equals(other.fName) && fType.equals(other.fType) )
			{
				return true;
			}
			else
				return false;
		}
		
		// Reached only for arguments that are not SystemComponents, including null, where the
		// identity comparison yields false.
		return super.equals(obj);
	}
	
	public int hashCode()
	{
		// The '|' keeps pairs apart that plain joining would merge: type "ab" with name "c" gives
		// "ab|c", while type "a" with name "bc" gives "a|bc".
		return new StringBuilder().append(fType).append('|').append(fName).toString().hashCode();
	}

	public String toString()
	{
		return fName;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		try
		{
			out.writeUTF(fName);
			out.writeUTF(fType);
			out.writeObject(fPath);
			out.writeObject(fProperties);
			out.writeObject(fProcesses);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			// The stack trace is printed here; the IOException thrown on carries only the original
			// exception's toString text.
			throw new IOException(ex.toString());
		}
	}
	
	private final String fName;		//assumed final, one can't rename a model object
	private final String fType;
	
	private final AgentMetricPrefix fPath;
	
	private final Map fProperties;
	private final Collection fProcesses;
}
