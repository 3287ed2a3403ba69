package com.dorratra.introscope.spec.server.beans.systemmodel;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

//It would be nicer if it knew more about it's inputs
/** Meta data about a boundary in the data flow between system components.
 * Each boundary is the edge between resource A and B, where A does some work 
 * for B (B invokes A).
 */
public class BoundaryBlameData implements IConstructorExternalizable
{
	/**
	 * Reads the fields in the order writeExternal writes them: source URL, source properties,
	 * target URL, target properties. Any change must be made in both places.
	 */
	public BoundaryBlameData(ObjectInput input) throws IOException, ClassNotFoundException
	{
		this(input.readUTF(), (Map) input.readObject(),
			 input.readUTF(), (Map) input.readObject());
		// Nothing to do, info is loaded via different constructor
	}
	
	public BoundaryBlameData( String source, Map sourceProperties, String target, Map targetProperties )
	{
		fSourcePathURL = source;
		fTargetPathURL = target;
		fSourceProperties = sourceProperties;
		fTargetProperties = targetProperties;		
		
		// The hash is computed once from the two URLs only, the same fields equals compares, so
		// the properties never affect hashing. For example, source "a" and target "b" hash as
		// "ab".
		fHashcode = new StringBuilder().append(source).append(target).toString().hashCode();
	}

	public String getSourcePathURL()
	{
		return fSourcePathURL;
	}
	public String getTargetPathURL()
	{
		return fTargetPathURL;
	}
	
	public Map getSourceProperties()
	{
		return fSourceProperties;
	}
	
	public Map getTargetProperties()
	{
		return fTargetProperties;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( obj instanceof BoundaryBlameData )
		{
			BoundaryBlameData other = (BoundaryBlameData) obj;
			// Equality depends only on the source and target URLs; the properties are ignored.
			if ( fSourcePathURL.equals(other.fSourcePathURL) && fTargetPathURL.equals(other.fTargetPathURL) )
			{
				return true;
			}
			else
				return false;
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return fHashcode;
	}

	public String toString() //TODO should include properties?
	{
		return new StringBuilder().append(fSourcePathURL).append(" called ").append(fTargetPathURL).toString();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(fSourcePathURL);
		out.writeObject(fSourceProperties);
		out.writeUTF(fTargetPathURL);
		out.writeObject(fTargetProperties);
	}
	
	
	private final String fSourcePathURL;
	private final String fTargetPathURL;
	
	private final Map fSourceProperties;
	private final Map fTargetProperties;
	
	private final int fHashcode;
}
