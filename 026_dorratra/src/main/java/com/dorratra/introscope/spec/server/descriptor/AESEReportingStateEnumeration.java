/*
 * Wraps an integer ID that is streamed as a single int; writeExternal and readExternal are final,
 * so subclasses cannot add further state to the stream.
 */
package com.dorratra.introscope.spec.server.descriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AESEReportingStateEnumeration implements Externalizable
{
	private static final long serialVersionUID = -7620903970352884066L;
	private int fID;

	protected AESEReportingStateEnumeration(int ID)
	{
		fID = ID;
	}

	protected AESEReportingStateEnumeration()
	{
	}

	protected int getID()
	{
		return fID;
	}
	
	public final void writeExternal(ObjectOutput out)
					  throws IOException
	{
		out.writeInt(fID);		
	}

	public final void readExternal(ObjectInput in)
					  throws IOException, ClassNotFoundException
	{
		fID = in.readInt();
	}
}
