/*
 * Immutable holder pairing a User with a realm id; both final fields are set only in the
 * constructor.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

public class AuthenticationResult {
	private final User user;
	private final String realmId;

	public AuthenticationResult(User user, String realmId) {
		this.user = user;
		this.realmId = realmId;
	}

	public User getUser() {
		return user;
	}

	public String getRealmId() {
		return realmId;
	}
}
