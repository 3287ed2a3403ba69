/*
 * Static registry of PermissionType objects keyed by lowercased name. addPermissionType rejects a
 * name already present with ESEPermissionException. findOrCreatePermission returns the registered
 * instance, or registers the one it is given. reset clears the map and then registers the fourteen
 * built-in constants from Permission. Permission's string constructor and its readExternal both
 * resolve through this registry.
 */
package com.dorratra.introscope.permission;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.util.text.LocalizedMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the known permission types, keyed by their lower-cased name.
 */
public class PermissionTypeFactory
{
	/**
	 * Maps a lowercased name to its PermissionType.
	 */
	private final static Map kAllPermissions = new HashMap();

	public static synchronized PermissionType addPermissionType( PermissionType permissionType ) throws ESEPermissionException
	{
		// The key ignores case, so "Read" and "READ" collide, and the second one is rejected.
		String permissionKey = permissionType.getName().toLowerCase();
		if (kAllPermissions.containsKey(permissionKey) )
		{
			String errorMessage = MessageFormat.format(Messages.getString("PermissionTypeFactory.PermissionTypeExistsMsg_Log"), new Object[] { permissionType.getName() });
			throw new ESEPermissionException(errorMessage, new LocalizedMessage(errorMessage));
		}
		kAllPermissions.put(permissionKey, permissionType);
		return permissionType;
	}

	public static void addPermissionTypes( Collection<PermissionType> permissionTypes )
		throws ESEPermissionException
	{
		// Stops at the first duplicate. Types added earlier in the same collection stay
		// registered.
		for( PermissionType type: permissionTypes )
		{
			addPermissionType(type);
		}
	}

	public static void reset() throws ESEPermissionException
	{
		kAllPermissions.clear();
		// Runs after clear, so the built-ins do not collide with their own earlier entries.
		addDefaultPermissionTypes();
	}

	private static void addDefaultPermissionTypes() throws ESEPermissionException
	{
		List<PermissionType> defaultPermissionList =
				Arrays.asList(new PermissionType[] {
					Permission.kAdminPermission,
					Permission.kFullPermission,
					Permission.kHistoricalAgentPermission,
					Permission.kLiveAgentPermission,
					Permission.kPublishMIBPermission,
					Permission.kPurgeMetricsPermission,
					Permission.kReadPermission,
					Permission.kRunTracerPermission,
					Permission.kShutdownPermission,
					Permission.kWritePermission, 
					Permission.kDynamicInstrumentationPermission, 
					Permission.kThreadDumpPermission, 
					Permission.kAgentControlPermission, 
					Permission.kAPMConsoleControlPermission });
		
		addPermissionTypes(defaultPermissionList);
	}

	public static synchronized PermissionType getPermissionType( String key )
	{
		// Returns null for an unknown name. A null key fails on toLowerCase.
		return (PermissionType) kAllPermissions.get(key.toLowerCase());
	}

	public static synchronized PermissionType findOrCreatePermission( PermissionType permissionType )
	{
		// The lookup lowercases the name as well. Calling the synchronized getter here is allowed
		// because the class lock is reentrant.
		PermissionType existingPermission = getPermissionType(permissionType.getName());
		if( existingPermission != null ){ return existingPermission; }
		// A type not yet known is registered, so later lookups of that name return this same
		// instance.
		kAllPermissions.put(permissionType.getName().toLowerCase(), permissionType);
		return permissionType;
	}
}
