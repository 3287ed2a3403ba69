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

/**
 * A system component represents a resource in the system. A resource is a cluster of agent path
 * elements which each have unique properties and are logically connected through invocation or network
 * semantics.
 * <i>SystemModelService</i> combines information from a data service to construct a matrix of system
 * resources by looking for agent path, property headers.
 *
 */

public
class 	SystemComponent
implements IConstructorExternalizable
{
	private final Map fProperties;

	private final AgentMetricPrefix fPath;
	
	private final String fName;

	private final String fType;

	private final Collection fProcesses;

  public SystemComponent( 
      final ObjectInput in 
	)
	throws	java.io.IOException, ClassNotFoundException
	{
		// Reads name, type, path, properties and processes in the order writeExternal writes them.
		this( in.readUTF(), in.readUTF(), 
					( AgentMetricPrefix) in.readObject(), ( Map) in.readObject(), ( Collection) in.readObject() );
	}
  
	/**
	 * Contructor to represent a system component.
	 * @param name	name of the component
	 * @param type	type of the component
	 * @param path	agent path of the component
	 * @param properties	key-value pairs associated with component
	 */
	
	public SystemComponent(
	    final String name,
	    final String type,
	    final AgentMetricPrefix path,
	    final Map properties
	)
	{
		// Starts from an empty HashSet, so addProcess works and a repeated AgentName is stored
		// only once.
		this( name, type, path, properties, new HashSet() );
	}
	
	@SuppressWarnings("unchecked")
	public SystemComponent(
	    final String name,
	    final String type,
	    final AgentMetricPrefix path,
	    final Map properties,
	    final Collection processes
	)
	{
		fName = name;
		fPath = path;
		fProperties = properties;
		fType = type;
		// The given collection is kept, not copied, so addProcess and removeProcess also change
		// the caller's collection.
		fProcesses = processes;
	}

	/**
	 * Name of the system system component.
	 */
	
	public String getName() {
		return fName;
	}

	/**
	 * System Resource Properities
	 */
	
	public Map getProperties() {
		return fProperties;
	}

	/**
	 * Specifies the type of resource object under aggregation in Capclient.
	 */
	
	public String getType() {
		return fType;
	}

	/**
	 * The path elements in elm=1,elm=2 format.
	 */
	
	public AgentMetricPrefix getPath() {
		return fPath;
	}

	/**
	 * Add a process. This is only needed if process like nodes exist between the source and the 
	 * target. 
	 * 
	 * @param value process to add
	 */
	public void addProcess(
	    final AgentName value
	)
	{
		fProcesses.add( value );
	}

	public void removeProcess(
	    final AgentName value
	)
	{
		fProcesses.remove( value );
	}

  public AgentName[] getProcesses()
  {
  	// The returned array is separate from fProcesses, so changes to it do not reach the component.
  	// An element that is not an AgentName makes toArray throw ArrayStoreException.
  	return ( AgentName[]) fProcesses.toArray( new AgentName[0] );
  }
	
	public boolean equals(
	    final Object obj
	)
	{
		if( obj instanceof SystemComponent ) {
			final SystemComponent myOther = ( SystemComponent) obj;
			
			// Identity is name plus type only. Path, properties and processes are ignored,
			// matching hashCode.
			if( this.fName.equals( myOther.fName ) &&
			this.fType.equals( myOther.fType ) )	{
				return true;
			}
			else	{
				return false;
			}
		}
		return super.equals( obj );
	}

	public int hashCode()
	{
		// The '|' keeps neighbouring values apart: type "ab" with name "c" gives "ab|c", while
		// type "a" with name "bc" gives "a|bc".
		return ( fType + '|' + fName ).hashCode();
	}

	public String toString()
	{
		return fName;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
      try
      {
        out.writeUTF( fName );
        out.writeUTF( fType );
        out.writeObject( fPath );
        out.writeObject( fProperties );
        out.writeObject( fProcesses );    
      }
      catch( Exception ex )
      {
      	// Any failure, including runtime ones, is printed and then rethrown as an IOException that
      	// carries only the failure's text.
      	ex.printStackTrace();
        throw new java.io.IOException( ex.toString() );
      }
	}

}
