package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.io.Serializable;
import java.util.List;

/**
 * What a realm knows of a user: the qualified name and the groups the user belongs to.
 */
public class UserDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String realmID;
	private final String userName;
	private final List<String> groups;

	public UserDetails(String realmID, String userName, List<String> groups)
	{
		this.realmID = realmID;
		this.userName = userName;
		this.groups = groups;
	}

	public String getRealmID()
	{
		return realmID;
	}

	public String getUserName()
	{
		return userName;
	}

	public List<String> getGroups()
	{
		return groups;
	}
}
