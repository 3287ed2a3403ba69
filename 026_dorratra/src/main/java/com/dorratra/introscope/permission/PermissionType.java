/*
 * A named permission holding a set of resource kinds (Domain, Server) and a set of types it
 * inherits. grants is true for the type itself, for anything when the receiver is
 * Permission.kFullPermission, or recursively through any inherited type. writeExternal and the
 * ObjectInput constructor exchange the name, the resource set and the inherited set, in that
 * order.
 */
package com.dorratra.introscope.permission;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionType implements IConstructorExternalizable
{
	private final String fName;
	private final Set<String> fResources;
	private final Set<PermissionType> fInheritPermissionTypes;

	public final static String kDomainResource = "Domain";
	public final static String kServerResource = "Server";

	/* (non-Javadoc)
	 * Constructor used for deserialization. Should not access the factory.
	 * @see com.dorratra.util.io.IConstructorExternalizable#IConstructorExternalizable(java.io.ObjectInput)
	 */
	public PermissionType(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Must read in exactly the order writeExternal writes: name, resources, then inherited
		// types. Changing the order on one side only breaks the round trip.
		fName = in.readUTF();
		fResources = (Set) in.readObject();
		fInheritPermissionTypes = (Set) in.readObject();
	}

	PermissionType(String name, List<String> resources, List<PermissionType> inheritPermissions)
	{
		fName = name;
		// Copies into new sets, so later changes to the caller's lists do not reach this type, and
		// duplicate entries collapse.
		fInheritPermissionTypes = new HashSet<>(inheritPermissions);
		fResources = new HashSet<>(resources);
	}

	PermissionType(String name, List<String> resources)
	{
		// An empty inherited list means that grants falls back to only the identity and Full
		// checks.
		this(name, resources, Collections.EMPTY_LIST);
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set getResources()
	{
		return fResources;
	}

	public boolean isServerPermission() 
	{
		return fResources.contains(kServerResource);
	}
	
	public boolean isDomainPermission()
	{
		return fResources.contains(kDomainResource);
	}

	public String toString()
	{
		return fName;
	}

	protected boolean grants(PermissionType targetPermissionType)
	{
		if (this == targetPermissionType)
			return true;
		// This is an identity comparison with the constant. A deserialized Full therefore matches
		// only after Permission.readExternal has resolved it through the factory to the registered
		// instance.
		if (this == Permission.kFullPermission)
			return true;
		
		// Searches depth-first through inherited types and stops at the first one that grants the
		// target. For example, Write finds Read here.
		for (Iterator iterator = fInheritPermissionTypes.iterator(); iterator.hasNext();)
		{
			PermissionType inheritedPermission = (PermissionType) iterator.next();
			if( inheritedPermission.grants(targetPermissionType))
				return true;
		}
		return false;
	}

	public String getName() {
		return fName;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(fName);
		out.writeObject(fResources);
		out.writeObject(fInheritPermissionTypes);
	}
}
