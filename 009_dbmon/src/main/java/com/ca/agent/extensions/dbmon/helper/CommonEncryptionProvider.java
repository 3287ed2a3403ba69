package com.ca.agent.extensions.dbmon.helper;

import com.dorratra.util.properties.PropertiesUtils;

/**
 * Encrypts the database passwords of bundle.properties and decrypts them for the connection, in
 * the agent's property password form ("ENC(" followed by the encrypted text).
 */
public class CommonEncryptionProvider {

	/**
	 * @return the encrypted password, without the "ENC(" prefix
	 */
	public String encrypt(String password) {
		return PropertiesUtils.encryptPassword(password);
	}

	/**
	 * @return the clear password of an "ENC(" value; any other value as it is
	 */
	public String getDecryptedPassword(String password) {
		return PropertiesUtils.decryptPasswordWithPrefix(password);
	}
}
