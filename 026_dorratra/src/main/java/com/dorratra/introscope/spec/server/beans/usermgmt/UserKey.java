/*
 * Provides a PrincipalKey for users. The copy constructor builds a new key from the other key's
 * id.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

public class UserKey extends PrincipalKey {
  
	//For externalization
	public UserKey() {}
    public UserKey(String id){
        super(id);
    }
    public UserKey(UserKey key){
        super(key.getID());
    }
}
