/*
 * Wraps one PermissionType and passes grant checks, resource-kind queries and naming through to
 * it. It also declares the built-in types as shared constants. An instance is built from a type
 * directly, from a name looked up in PermissionTypeFactory (an unknown name raises
 * PermissionException), or by deserialization, where readExternal swaps the type it read for the
 * one registered under that name. Both grants and equals compare PermissionType objects by
 * identity, so this swap is what lets a deserialized Permission match one built locally.
 */
package com.dorratra.introscope.permission;

import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

public final class Permission implements Externalizable
{
	private static final long serialVersionUID = -1252712909645621999L;
	
	/**
	 * grants all Permissions
	 */
	public final static PermissionType kFullPermission =
			new PermissionType("Full",
							Arrays.asList(new String[]{PermissionType.kServerResource,PermissionType.kDomainResource}));

	/**
	 * Shared by several constructors below. Each PermissionType copies the list into its own
	 * HashSet, so sharing one list does not tie their resource sets together.
	 */
	private final static List<String> kDomainResourceList = Arrays.asList(new String[] { PermissionType.kDomainResource });
	
	public final static PermissionType kReadPermission = new PermissionType( "Read", kDomainResourceList);
	/**
	 * Write lists Read as an inherited type, so a Write permission grants Read through
	 * PermissionType.grants, while Read does not grant Write.
	 */
	public final static PermissionType kWritePermission =
			new PermissionType( "Write", kDomainResourceList,Arrays.asList(new PermissionType[] { kReadPermission }));
	public final static PermissionType kRunTracerPermission = new PermissionType("Run_Tracer", kDomainResourceList);
	public final static PermissionType kHistoricalAgentPermission = new PermissionType("Historical_Agent_Control", kDomainResourceList);
	public final static PermissionType kLiveAgentPermission = new PermissionType("Live_Agent_Control", kDomainResourceList);
	public final static PermissionType kDynamicInstrumentationPermission = new PermissionType( "Dynamic_Instrumentation", kDomainResourceList);
	public final static PermissionType kThreadDumpPermission = new PermissionType( "Thread_Dump", kDomainResourceList);
	
	private final static List<String> kServerResourceList = Arrays.asList(new String[] { PermissionType.kServerResource });
		
	public final static PermissionType kShutdownPermission = new PermissionType( "Shutdown", kServerResourceList);
    public final static PermissionType kPurgeMetricsPermission = new PermissionType( "Purge_Metrics", kServerResourceList);
    public final static PermissionType kPublishMIBPermission = new PermissionType( "Publish_MIB", kServerResourceList);
    public final static PermissionType kAdminPermission = new PermissionType( "Admin", kServerResourceList );
    public final static PermissionType kAgentControlPermission = new PermissionType( "Agent_Control", kServerResourceList );
    public final static PermissionType kAPMConsoleControlPermission = new PermissionType( "APM_Status_Console_Control", kServerResourceList );

    /**
     * Null after the no-argument constructor until readExternal fills it. Every method that reads
     * it dereferences it without a check.
     */
    public PermissionType fPermissionType;
    
    //this empty constructor is needed for the Permission class to implement Externalizable
    public Permission()
    {
    	//this is empty because of Externalizable requirement
    }
    
    public Permission(PermissionType permissionType)
    {
		fPermissionType = permissionType;
    }
	
    /**
     * The factory lowercases the key, so "read" and "READ" both resolve to the type registered as
     * "Read". If nothing is registered under the name, the exception carries the message key
     * together with the name that was rejected.
     */
    public Permission(String permissionType) throws PermissionException
    {
		fPermissionType = findPermission(permissionType);
		if( fPermissionType == null ) 
			throw new PermissionException(new FormattedLocalizableMessage("Permissions_Invalid_Permission_Type", permissionType));
    }
    
    public boolean isDomainPermission()
    {
        return fPermissionType.isDomainPermission();
    }

    public boolean isServerPermission()
    {
        return fPermissionType.isServerPermission();
    }

	private PermissionType findPermission(String name)
	{
		return PermissionTypeFactory.getPermissionType(name);
	}

    /**
	 * 
	 * @param targetPermission
	 * @return true if this Permission grants the targetPermission
	 */
	public boolean grants(Permission targetPermission)
	{
		PermissionType targetPermissionType = targetPermission.fPermissionType;
		// Examples: Write granting Read gives true through inheritance, Read granting Write gives
		// false, and Full granting any type gives true.
		return fPermissionType.grants(targetPermissionType);
	}
	
	public String getName()
	{
		return fPermissionType.getName();
	}
    
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		PermissionType permissionType = (PermissionType) in.readObject();
		// Returns the already-registered instance of the same name, or registers this one.
		// Identity-based grants and equals then see the same object as local code.
		fPermissionType = PermissionTypeFactory.findOrCreatePermission(permissionType);		
	}
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fPermissionType);
	}
	
	public String toString()
	{
		return fPermissionType.toString();
	}
	
	/**
	 * Joins each element's toString with ", ". For example, [Read, Write] gives "Read, Write", and
	 * an empty array gives "".
	 */
	public static String toPermissionsPrettyString(Permission[] permissions)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < permissions.length; i++)
		{
			sb.append(permissions[i]);
			if(i<permissions.length-1)
			{
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}
    
    public int hashCode()
    {
		// Hashes by name, which agrees with equals because one type object always has one name.
		return fPermissionType.getName().hashCode();
    }
	
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (o == null || !(o instanceof Permission) )
		{
			return false;
		}
		else
		{
			Permission p = (Permission)o;
			
			// Compares by identity. Two distinct type objects with the same name are unequal here,
			// even though they produce the same hash.
			if ((fPermissionType == p.fPermissionType))
				return true;
			else
				return false;		
		}
	}
}
