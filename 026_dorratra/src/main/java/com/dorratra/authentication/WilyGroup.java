package com.dorratra.authentication;

import com.dorratra.introscope.em.client.properties.Messages;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class to implement a default WilyGroup.
 * 
 * <p>
 * Custom modules can either extend this group or create their own
 * implementations of a Wily Group.
 * 
 * <p>
 * This object holds the name of the group and a java.util.Vector of Principal
 * members.
 * 
 * @deprecated
 */
@Deprecated
public class WilyGroup implements Group {

	private String fName; // the group name

	private final Vector fVector; // the members within the
	// group

	/**
	 * Creates a group of a given name
	 * 
	 * @param name
	 *            the name of the group.
	 */
	public WilyGroup(String name) {
		// The null check in setName applies from construction, so fName is never null and hashCode
		// cannot fail on it.
		setName(name);

		fVector = new Vector();
	}

	public void setName(String name) {
		if (name == null) {
			throw new NullPointerException(Messages.getString("WilyGroup.NullWilyGroupNameError_Log"));
		}
		fName = name;
	}

	/**
	 * Returns the name of the group.
	 * 
	 * @return the name as a String
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Compares this WilyGroup to the specified object. This method returns true
	 * if the passed object is another WilyGroup that represents the same group
	 * name as this WilyGroup.
	 * 
	 * @param anotherObject
	 *            another WilyGroup object to compare this one against
	 * @return boolean indicating representation of same group, or not
	 */
	public boolean equals(Object anotherObject) {
		if (anotherObject == null) {
			return false;
		}
		if ( this == anotherObject ) {
			return true;
		}
		// Equality depends on the name alone. Two groups with the same name but different members
		// are equal.
		if (!(anotherObject instanceof WilyGroup)) {
			return false;
		}
		WilyGroup that = (WilyGroup) anotherObject;
		if (getName().equals(that.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a string representation of this WilyGroup.
	 * 
	 * @return a string representation of this WilyGroup.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Returns the hash code of the group. The hash code is derived from using
	 * the hash code of the name String.
	 * 
	 * @return hash code of this group
	 */
	public int hashCode() {
		// Uses the same name that equals compares, so equal groups always hash alike.
		return fName.hashCode();
	}

	/**
	 * Adds the specified group or user to the group.
	 * 
	 * @param userOrGroup
	 *            the user or a group to be added
	 * @return boolean indicating the success of this operation.
	 */
	public boolean addMember(Principal userOrGroup) {
		// A Vector accepts duplicates, so this always returns true even if the member is already
		// present.
		return fVector.add(userOrGroup);
	}

	/**
	 * Removes the specified group or user from the group
	 * 
	 * @param userOrGroup
	 *            the user or a group to be removed
	 * @return boolean indicating the success of this operation.
	 */
	public boolean removeMember(Principal userOrGroup) {
		// Removes only the first matching member. Returns false if none matches.
		return fVector.remove(userOrGroup);
	}

	/**
	 * Checks whether the specified <code>member</code> is a member of the group.
	 * If the specified <code>member</code> is a member of a subgroup of this
	 * group, it will also return true.
	 * 
	 * @param member
	 *            the principal whose membership is checked.
	 * 
	 * @return true if the principal is a member of this group, false otherwise.
	 */
	public boolean isMember(Principal member) {
		// direct membership
		if (fVector.contains(member))
			return true;

		// search subgroup
		int size = fVector.size();
		// Only WilyGroup members are searched recursively. Other Group implementations count only
		// through the direct contains check above. Subgroups must not contain each other, or the
		// recursion never ends.
		for (int i = 0; i < size; i++) {

			Principal p = (Principal) fVector.elementAt(i);

			if (p instanceof WilyGroup) {

				WilyGroup g = (WilyGroup) p;

				if (g.isMember(member))
					return true; // go down through recursion

			}

		}

		return false; // not a member
	}

	/**
	 * Returns an Enumeration of the members in the group. The returned objects
	 * can be instances of either WilyGroup (meaning a subgroup) or other
	 * principals.
	 * 
	 * @return Enumeration of members in this group.
	 */
	public Enumeration members() {
		// The enumeration reads the live Vector, so changes to membership during iteration are
		// seen by it.
		return fVector.elements();
	}

}
