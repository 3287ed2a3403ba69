package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This abstract class identifies principals by their id.
 * <p>
 * PrincipalKeys are comparable, hashable and serializable.
 * 
 * 
 */
public abstract class PrincipalKey implements Externalizable, Comparable 
{
    private static final long serialVersionUID = -2885060122116226031L;
	
	protected String fID;
	
	/** for serialization */
	protected PrincipalKey() {}
	
	/**
	 * Creates a PrincipalKey with the given id.
	 * 
	 * @param id the relative identification of the Principal
	 *
	 */
	protected PrincipalKey(String id) {
		// Checked only when assertions are enabled; otherwise a null id fails later, in hashCode
		// or equals.
		assert(id != null);
		fID = id;
	}
	
	/**
	 * @return the (relative) ID of the principal, i.e. without realm information
	 */
	public final String getID() {
		return fID;
	}
	
	public int hashCode(){
		// Lowercases before hashing so keys equal ignoring case hash alike, for example "Admin"
		// and "admin".
		return fID.toLowerCase().hashCode();
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// readUTF/writeUTF cap the encoded id at 65535 bytes; a longer id fails in writeExternal
		// with UTFDataFormatException.
		fID = in.readUTF();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fID);
	}
	
	/**
	 * Returns the ID of the principal.
	 * 
	 * @return the String representation of the principal
	 */
	public String toString(){
		return fID;
	}

	/**
	 * Same as {@link #getID()}.
	 */
	public final String getName() {
		return fID;
	}

	/**
	 * Two PrincipalKeys are considered equal if their classes are equal and their ids are equal ignoring case. 
	 * @return true if the two keys represent the same principal
	 */
	public boolean equals(Object o) {
		// Requires the exact same class, so a GroupKey never equals a key of another PrincipalKey
		// subclass with the same id.
		if (o != null && o.getClass().equals(this.getClass())) {
			PrincipalKey other = (PrincipalKey) o;
			return (other.fID.toLowerCase()).equals(this.fID.toLowerCase());
		}
		return false;
	}
	
	/**
	 * Two PrincipalKeys are compared via their classnames and then ids of their respective instances. 
	 * @return negative if this instance precedes o, positive if it comes after o, 0 otherwise.
	 */
	public int compareTo(Object o){
		PrincipalKey other = (PrincipalKey) o;
		// Keys of different subclasses sort by class name first, so keys of one kind stay
		// together. A key that is not a PrincipalKey throws ClassCastException.
		if (this.getClass() != other.getClass()){
			return this.getClass().getName().compareTo(other.getClass().getName());
		}
		return this.getID().compareTo(other.getID());
	}
	
}
