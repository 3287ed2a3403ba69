package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.security.Principal;

/**
 * 
 * Represents a Class with a  PrincipalKey.
 * 
 * 
 */
public interface PrincipalWithKey<T extends PrincipalKey> extends Principal {
	/**
	 * Returns the key identifying this principal; Group returns its GroupKey here.
	 */
	public T getKey();
}
