package com.dorratra.isengard.postoffice;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Address implements Externalizable {
	private static final long serialVersionUID = -2721344172890934646L;

	/** Default group-access. Means 'all groups have access'. */
	public final static String[] kAllGroupsHaveAccess = new String[] { "*" };

	// ********************************** INSTANCE MEMBERS ******************************************

	/**
	 * The Post Office that this mailbox is registered with.
	 * 
	 * Stored as a simple specifier rather than the actual Post Office.
	 * 
	 * @serial
	 */
	private PostOfficeSpecifier			fPostOffice;

	/**
	 * Mailbox number within the Post Office. Zero indicates the hub.
	 * 
	 * @serial
	 */
	private int							fMailboxNumber;

	/**
	 * Groups of objects that have access to this address. kAllGroupsHaveAccess means all groups
	 * have access. Can be null.
	 * 
	 * @serial The array of group names
	 */
	private String[]					fGroupAccess;

	/** Transient object not tracked across serializations. */
	private transient Object			fHandler;

	/** Constructor for serialization. */
	public Address() {

	}

	public Address(PostOfficeHub hub) {
		fPostOffice = new PostOfficeSpecifier(hub.getHubName(), "Hub");
		fMailboxNumber = 0;
	}

	public Address(PostOfficeSpecifier postOffice, int mailboxNumber) {
		fPostOffice = postOffice;
		fMailboxNumber = mailboxNumber;
	}

	/**
	 * Set group access on this address.
	 * 
	 * @param groupAccess an array of strings representing group names, or null
	 */
	public void setGroupAccess(String[] groupAccess) {
		fGroupAccess = groupAccess;
	}

	/**
	 * Returns the group access associated with this address, i.e the groups of objects that have
	 * access to this address.
	 * 
	 * @return array of string representing groups of the Address, or null
	 */
	public String[] getGroupAccess() {
		return fGroupAccess;
	}

	public int getMailboxNumber() {
		return fMailboxNumber;
	}

	/**
	 * Returns the Post Office that this Address is registered with.
	 * 
	 * @return PostOffice that the address is registered with.
	 */
	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	@Override
	public String toString() {
		return fPostOffice.toString() + ":" + fMailboxNumber;
	}

	// ************************************** EXTERNALIZABLE ****************************************

	/*
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(final ObjectOutput stream) throws IOException {
		stream.writeObject(fPostOffice);
		stream.writeInt(fMailboxNumber);
		stream.writeObject(fGroupAccess);
	}

	/*
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(final ObjectInput stream) throws IOException, ClassNotFoundException {
		fPostOffice = (PostOfficeSpecifier) stream.readObject();
		fMailboxNumber = stream.readInt();
		fGroupAccess = (String[]) stream.readObject();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Address)) {
			return false;
		}

		Address addressObj = (Address) obj;
		if (addressObj.fPostOffice.equals(this.fPostOffice) && addressObj.fMailboxNumber == this.fMailboxNumber) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.fPostOffice.hashCode() ^ this.fMailboxNumber;
	}

	/**
	 * Returns the invocation handler associated with this address. It is null until set, and it
	 * is not serialized.
	 */
	public Object getInvocationHandler() {
		return fHandler;
	}

	public void setInvocationHandler(Object invocationHandler) {
		fHandler = invocationHandler;
	}
}
