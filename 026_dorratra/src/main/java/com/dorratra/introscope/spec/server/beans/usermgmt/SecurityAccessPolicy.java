/*
 * Holds one policy in final fields: the constructor stores each argument and each getter returns
 * it unchanged. The four lists are not copied, so they stay the caller's objects, and a change
 * made to one through a getter shows in the policy. Java serialization carries the lists along, so
 * a policy can be serialized only when the lists passed in are serializable.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.io.Serializable;
import java.util.List;

/**
 * An access policy of a realm, as the server answers it: which users and groups get which actions of
 * a privilege on which resources.
 */
public class SecurityAccessPolicy implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String privilege;
	private final boolean enabled;
	private final boolean recursive;
	/**
	 * None of these fields is checked, so any list or string may be null and the getters then
	 * return null.
	 */
	private final List<String> resources;
	private final List<String> actions;
	private final String description;
	private final List<String> users;
	private final List<String> groups;

	public SecurityAccessPolicy(String name, String privilege, boolean enabled, boolean recursive, List<String> resources,
			List<String> actions, String description, List<String> users, List<String> groups)
	{
		this.name = name;
		this.privilege = privilege;
		this.enabled = enabled;
		this.recursive = recursive;
		this.resources = resources;
		this.actions = actions;
		this.description = description;
		this.users = users;
		this.groups = groups;
	}

	public String getName()
	{
		return name;
	}

	public String getPrivilege()
	{
		return privilege;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public List<String> getResources()
	{
		return resources;
	}

	public List<String> getActions()
	{
		return actions;
	}

	public String getDescription()
	{
		return description;
	}

	public List<String> getUsers()
	{
		return users;
	}

	public List<String> getGroups()
	{
		return groups;
	}
}
