/*
 * Represents a versionable user principal identified by a UserKey. Equality, hash code, ordering,
 * name and string form all come from that key, so two User objects with the same key are equal
 * whatever their version state. Externalization writes the superclass state first and then the
 * key, and readExternal reads them back in that order.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.introscope.versionable.VersionableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class User extends VersionableObject implements Externalizable, Cloneable, PrincipalWithKey<UserKey>, Comparable {
  private static final long serialVersionUID = -8109379174481173845L;
  
	private UserKey fUserKey;

    /**
     * Required for Externalization
     */
	public User() {}
	
	public User(VersionableObject versionable, UserKey userKey) {
		super(versionable);
		// A null key is rejected here because equals, hashCode, getName and toString all
		// dereference it.
		if (null == userKey) {
			throw new NullPointerException();
		}
		fUserKey = userKey;
	}

	public User(String userId) {
		fUserKey = new UserKey(userId);
	}
  
  /**
   * The copy shares the same UserKey instance as the source user.
   */
  public User(User user) {
        super(user);
        fUserKey = user.fUserKey;
    }
  
	public UserKey getKey() {
		return fUserKey;
	}
	

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    super.readExternal(in);
	    // Must come after super.readExternal, matching the order in writeExternal.
	    fUserKey = (UserKey)in.readObject();
	}

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(fUserKey);
    }
	
    @Override
    public String toString() {
        return fUserKey.toString();
    }

    @Override
    public int hashCode() {
        return fUserKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if ((null != o) && (o instanceof User)) {
        User u = (User)o;
        if (u.fUserKey.equals(fUserKey)) {
          return true;
        }
        return false;
      }
      return false;
    }
    
    @Override
    public String getName() {
        return fUserKey.getID();
    }
    
    /**
     * The cast runs before the comparison, so passing anything other than a User throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return this.getKey().compareTo(((User) o).getKey());
    }
}
