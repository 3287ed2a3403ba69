package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class matches constructs based on whether or not they are part of a given bundle.
 *
 */
public class MatchBundleConstructsSpecifier implements IConstructSpecifier, Externalizable
{
	private static final long	serialVersionUID	= 2337602915035367570L;

	private ESEModuleID fModuleID;

	/**
	 * Should only be used by {@link Externalizable}.
	 */
	public MatchBundleConstructsSpecifier()
	{
	}
	
	public MatchBundleConstructsSpecifier(ESEModuleID moduleID)
	{
		super();
		fModuleID = moduleID;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The module ID is the only state written, so readExternal must read back exactly one
		// object of type ESEModuleID.
		out.writeObject(fModuleID);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fModuleID = (ESEModuleID)in.readObject();
	}

	/**
	 * Returns <code>true</code> if the given construct is a bundled construct
	 * whose owning module is the module of this specifier.
	 */
	public boolean matchesTrackedConstruct(IConstruct construct)
	{
		// Constructs that are not IBundledConstruct have no owning module to compare against and
		// never match.
		if (construct instanceof IBundledConstruct)
		{
			IBundledConstruct typedConstruct = (IBundledConstruct)construct;
			// The specifier's ID is the receiver, so a construct whose owning module ID is null
			// simply does not match.
			return fModuleID.equals(typedConstruct.getOwningModuleID());
		}
		
		return false;
	}
}
