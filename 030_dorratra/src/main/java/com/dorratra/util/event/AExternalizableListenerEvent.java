package com.dorratra.util.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A listener event that travels between processes: it writes its class and event IDs, and subclasses
 * add their own fields after calling these methods. The serial number and the marker are local.
 */
public abstract class AExternalizableListenerEvent extends AListenerEvent implements Externalizable
{
	private static final long serialVersionUID = 1L;

	protected AExternalizableListenerEvent(int serialNumber, int classID, int eventID)
	{
		super(serialNumber, classID, eventID);
	}

	/**
	 * For deserialization: the IDs are set by readExternal.
	 */
	protected AExternalizableListenerEvent(int serialNumber)
	{
		super(serialNumber);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(getClassID());
		out.writeInt(getEventID());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int classID = in.readInt();
		setIDs(classID, in.readInt());
	}
}
