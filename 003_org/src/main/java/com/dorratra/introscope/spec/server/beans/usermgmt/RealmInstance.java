/*
 * Pairs a RealmDescriptor with an instance name and a mutable active flag. The flag starts false
 * until setActive is called. The stream constructor reads descriptor, name and flag in the order
 * writeExternal writes them.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RealmInstance implements IConstructorExternalizable
{
	public RealmInstance(RealmDescriptor descriptor, String name)
	{
		fDescriptor = descriptor;
		fName = name;
	}

	public RealmDescriptor getDescriptor()
	{
		return fDescriptor;
	}
		
	public String getName()
	{
		return fName;
	}
	
	public boolean isActive()
	{
		return fActive;
	}
	
	/**
	 * This is the only mutable state; the name and the descriptor are fixed at construction.
	 */
	public void setActive(boolean v)
	{
		fActive = v;
	}
	
	public String toString()
	{
		return new StringBuilder()
						.append("ClientRealmInstance[")
						.append(getName())
						.append(";")
						.append(fActive ? "active" : "inactive")
						.append("]")
						.toString();
	}


	public RealmInstance(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fDescriptor = (RealmDescriptor) in.readObject();
		fName = in.readUTF();

		fActive = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fDescriptor);
		out.writeUTF(fName);

		out.writeBoolean(fActive);
	}	

	private final RealmDescriptor fDescriptor;
	private final String fName;
	private boolean fActive;
}
