package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.introscope.versionable.VersionableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An implementation of a group.
 *
 * Unless a description is given, groups are created with empty descriptions.
 * Setting a null description keeps the existing one.
 *
 * @see GroupKey
 */
public class Group extends VersionableObject implements PrincipalWithKey<GroupKey>, Externalizable, Cloneable {

	private static final long serialVersionUID = 2L;

	private GroupKey fGroupKey;
	private String fDescription = "";

	/** empty constructor */
	public Group() {
		super();
	}

	/** constructor takes version from the version object which is passed in. */
	public Group(VersionableObject versionObj, GroupKey key) {
		super(versionObj);
		// A null key is rejected because equals and hashCode dereference fGroupKey.
		if (key == null) {
			throw new NullPointerException();
		}
		fGroupKey = key;
	}

	/**
	 * Constructor with a description.
	 *
	 * @param versionObj
	 *            the object which its version we want to adopt
	 * @param key
	 *            the name of the group
	 * @param description
	 *            the description of the group
	 */
	public Group(VersionableObject versionObj, GroupKey key, String description) {
		super(versionObj);
		if (key == null) {
			throw new NullPointerException();
		}
		fGroupKey = key;
		// The description is stored as given, even null, unlike setDesc, which ignores null.
		fDescription = description;
	}

	/**
	 * this constructor takes a group key id and creates a new group with the id
	 *
	 * @param name
	 *            the name of the group that will be created
	 */
	public Group(String name) {
		super();
		fGroupKey = new GroupKey(name);
	}

	/** a copy constructor; the description is not copied */
	public Group(Group obj) {
		super(obj);
		fGroupKey = obj.fGroupKey;
	}

	public GroupKey getKey() {
		return fGroupKey;
	}

	/**
	 * Must read in the order writeExternal writes: superclass state, key, then description.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fGroupKey = (GroupKey) in.readObject();
		fDescription = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fGroupKey);
		out.writeObject(fDescription);
	}

	// Groups are equal when their keys are equal.
	public boolean equals(Object other) {
		// instanceof also accepts subclasses, so a Group and a subclass instance with equal keys
		// compare equal.
		if (other == null || !(other instanceof Group)) {
			return false;
		}
		Group otherGroup = (Group) other;

		// Key equality ignores case (see PrincipalKey.equals), so "Admins" and "admins" are the
		// same group.
		if (otherGroup.fGroupKey.equals(fGroupKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Depends only on the key, like equals, so the two stay consistent.
	 */
	public int hashCode() {
		return fGroupKey.hashCode();
	}

	public String getName() {
		return fGroupKey.getID();
	}

	/**
	 * Sets the description of the group. if the description is null the old description is kept
	 */
	public void setDesc(String description) {
		if (description != null) {
			fDescription = description;
		}
	}

	public String getDesc() {
		return fDescription;
	}

	public final String toString() {
		// Uses the simple class name, giving output such as Group[admins]. The method is final, so
		// subclasses change the text through paramString.
		int pos = this.getClass().getName().lastIndexOf('.');
		StringBuffer buf = new StringBuffer(getClass().getName().substring(pos+1));

		buf.append("[");
		paramString(buf);
		buf.append("]");

		return buf.toString();
	}

	protected void paramString(StringBuffer buf) {
		buf.append(getKey());
	}
}
