/*
 * Single IResource instance that stands for the server as a whole. It reports the Server resource
 * type used by PermissionType, has no parent or children, and contains only itself.
 */
package com.dorratra.introscope.resource;

import com.dorratra.introscope.permission.PermissionType;

/**
 * represents a dummy type reserved for server permission
 */
public class ServerResource implements IResource
{
	public final static ServerResource kServerResource = new ServerResource();
	private final static String kServerResourceName = "Server Resource";
	
	/**
	 * Private, so kServerResource is the only instance, which is why identity-based equals is
	 * enough.
	 */
	private ServerResource()
	{
		
	}

	public boolean IResource_contains(IResource input)
	{
		if( equals(input))
		{
			return true;
		}
		return false;
	}

	public IResource[] IResource_getChildren()
	{
		// Returns null rather than an empty array, so callers must check for null.
		return null;
	}

	public IResource IResource_getParent()
	{
		return null;
	}

	public String IResource_getName()
	{
		return kServerResourceName;
	}

	public String IResource_getFullName()
	{
		return IResource_getName();
	}

	public String IResource_getType()
	{
		return PermissionType.kServerResource;
	}
	
	public boolean equals(Object input)
	{
		if( input == this )
		{
			return true;
		}
		return false;
	}
	
	public int hashCode()
	{
		// The full name is a constant, so the hash is the same on every call.
		return IResource_getFullName().hashCode();
	}
}
