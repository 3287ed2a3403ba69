/*
 * Matches a construct when its ID equals the stored ID. The ID is set by the constructor or
 * restored by readExternal, and it must be present before matchesTrackedConstruct is called.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.id.AESEConstructID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class matches the construct ID exactly.
 *
 */
public class MatchExactIDConstructSpecifier implements IConstructSpecifier, Externalizable
{
	private static final long	serialVersionUID	= -5256352312937224301L;
	
	private AESEConstructID		fID;
	
	/**
	 * Should only be used by {@link Externalizable}
	 */
	public MatchExactIDConstructSpecifier()
	{
		super();
	}

	public MatchExactIDConstructSpecifier(AESEConstructID id)
	{
		super();
		fID = id;
	}

	public AESEConstructID getConstructIDtoMatch()
	{
		return fID;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Writes the single ID object; readExternal reads it back in the same position.
		out.writeObject(fID);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fID  = (AESEConstructID)in.readObject();
	}

	public boolean matchesTrackedConstruct(IConstruct construct)
	{
		// Uses the stored ID's equals, so a specifier built by the no-arg constructor and never
		// read throws NullPointerException here.
		return fID.equals(construct.getConstructID());
	}
}
