/*
 * Gives each object a process-wide long ID from a shared synchronized counter. Equality, hash code
 * and serialized identity all depend on that ID alone.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AESEUniqueExternalizableObject implements Externalizable
{
	private static final long serialVersionUID = -3766665041499589757L;
	/**
	 * Starts at Long.MIN_VALUE, so objects created before markServerObject get negative IDs; after
	 * that call, IDs run 0, 1, 2 and upward.
	 */
	private static long nextID = Long.MIN_VALUE;
	private static final long kFirstServerID = 0;

	private long fID;

	private static synchronized long makeID()
	{
		return nextID++;
	}

	public static synchronized void markServerObject()
	{
		nextID = kFirstServerID;
	}

	/**
	 * Every construction takes a new ID, including copies, which therefore never equal their
	 * source, and objects whose ID readExternal then overwrites.
	 */
	protected AESEUniqueExternalizableObject()
	{
		fID = makeID();
	}

	public String getUIDString()
	{
		return String.valueOf(fID);
	}


	protected boolean isServerGenerated()
	{
		// IDs from kFirstServerID upward are handed out after markServerObject()
		if (fID >= kFirstServerID)
			return true;

		return false;
	}

	public final int hashCode()
	{
		return HashCodeUtils.hashLong(fID);
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof AESEUniqueExternalizableObject))
			return false;

		if (((AESEUniqueExternalizableObject)obj).fID == fID)
			return true;

		return false;
	}

	public void writeExternal(ObjectOutput out)
					 throws IOException
	{
		out.writeLong(fID);
	}

	public void readExternal(ObjectInput in)
					 throws IOException,
							ClassNotFoundException
	{
		fID = in.readLong();
	}
}
