package com.dorratra.introscope.spec.server.beans.usermgmt;

/**
 * An implementation of a GroupKey
 * The principal key is also used as the ID of a Group
 * @see Group
 */
public class GroupKey extends PrincipalKey {

	/**
	 * Leaves the id null until readExternal fills it.
	 */
	public GroupKey() {
		super();
	}
	
	/**
	 * create a groupkey with a certain id
	 * @param id the id of the groupkey
	 */
	public GroupKey(String id) {
		super(id);
	}
	
	/**
	 * Constructor for a copy of a groupkey
	 */
	public GroupKey(GroupKey id) {
		// Copies only the id string; a null argument throws NullPointerException.
		super(id.getID());
	}

	
}
