/*
 * Holds a named permission kind, the resource kinds it applies to and the permission types it
 * includes, and decides whether one type grants another. grants compares by reference and recurses
 * depth first through the inherited types, so a type grants whatever any inherited type grants, at
 * any depth. The ObjectInput constructor must read name, resources and inherited types in the
 * order writeExternal writes them.
 */
package com.dorratra.introscope.permission;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionType implements IConstructorExternalizable {
	private final String fName;

	private final Set<String> fResources;

	private final Set<PermissionType> fInheritPermissionTypes;

	public static final String kDomainResource = "Domain";

	public static final String kServerResource = "Server";

	public PermissionType(ObjectInput in) throws IOException,
			ClassNotFoundException {
		fName = in.readUTF();
		fResources = (Set) in.readObject();
		fInheritPermissionTypes = (Set) in.readObject();
	}

	/**
	 * Both lists are copied into sets, so duplicate resources or duplicate inherited types
	 * collapse into one entry.
	 */
	PermissionType(String name, List<String> resources,
			List<PermissionType> inheritPermissions) {
		fName = name;
		fInheritPermissionTypes = new HashSet<PermissionType>(
				inheritPermissions);
		fResources = new HashSet<String>(resources);
	}
  
	PermissionType(String name, List<String> resources) {
		this(name, resources, Collections.EMPTY_LIST);
	}

	public Set getResources() {
		return fResources;
	}

	public boolean isServerPermission() {
		return fResources.contains(kServerResource);
	}

	public boolean isDomainPermission() {
		return fResources.contains(kDomainResource);
	}

	public String toString() {
		return fName;
	}

	/**
	 * Example: if A inherits B and B inherits C, A.grants(C) goes A to B to C and returns true.
	 * Two types built separately with the same name never match each other here, because the test
	 * is identity and not name. The shared full-permission instance on Permission grants every
	 * target.
	 */
	protected boolean grants(PermissionType targetPermissionType) {
		if (this == targetPermissionType)
			return true;

		if (this == Permission.kFullPermission)
			return true;

		for (PermissionType inheritedPermission : fInheritPermissionTypes) {
			if (inheritedPermission.grants(targetPermissionType))
				return true;

		}

		return false;
	}

	public String getName() {
		return fName;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fName);
		out.writeObject(fResources);
		out.writeObject(fInheritPermissionTypes);
	}
}
