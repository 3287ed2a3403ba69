package com.dorratra.util.encryption;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface ICrypto {
	/**
	 * Encrypts the message using the given key using the ICrypto 
	 * cipher algorithm and transformation
	 * @param message The message to encrypt
	 * @param key The key to use to encrypt the message
	 * @return Returns the result of the encryption
	 * @throws CryptoException
	 */
	public String encrypt(String message, Key key) throws CryptoException;

	/**
	 * Encrypts the message using the given key using the ICrypto 
	 * cipher algorithm and transformation. The result is
	 * base64 ASCII string.
	 * @param message The message to encrypt
	 * @param key The key to use to encrypt the message
	 * @return Returns the result of the encryption
	 * @throws CryptoException
	 */
	public String encryptAsASCII(String message, Key key)
			throws CryptoException;

	/**
	 * Decrypts the given encrypted string using ICrypto cipher
	 * algorithm and transformation using the given key
	 * @param encrypted The message to decrypt
	 * @param key The key to use to decrypt the message
	 * @return Returns the decrypted message
	 * @throws CryptoException
	 */
	public String decrypt(String encrypted, Key key) throws CryptoException;

	/**
	 * Converts the given RSA public key bytes
	 * to a public key
	 * 
	 * @param pubKeyBytes
	 * @throws CryptoException
	 */
	public PublicKey toPublicKey(byte[] pubKeyBytes) throws CryptoException;

	/**
	 * Converts the given base64 encoded
	 * RSA public key to a public key
	 * 
	 * @param pubKeyString
	 * @throws CryptoException
	 */
	public PublicKey toPublicKey(String pubKeyString) throws CryptoException,
			IOException;

	/**
	 * Converts the given RSA private key base64
	 * encoded string to a private key object
	 * 
	 * @param encodedKey
	 * @throws CryptoException
	 */
	public PrivateKey toPrivateKey(String encodedKey) throws CryptoException,
			IOException;

	/**
	 * Converts the given RSA encoded
	 * private key bytes to a private
	 * key object
	 * 
	 * @param keyBytes
	 */
	public PrivateKey toPrivateKey(byte[] keyBytes) throws CryptoException;

	/**
	 * Returns the security provider name for this class
	 */
	public String getProvider();

	/**
	 * Returns the cipher algoritm for this class
	 */
	public String getCipherAlgoritm();

	/**
	 * Returns the JCE transformation component for this class
	 */
	public String getJCETransformation();

	/**
	 * This method converts a given encoded RSA public key to a
	 * non armoured (ASCII) encoded byte array that can be
	 * decoded by RSAPublicEncryption. <b>NOTE:</b>the string
	 * containing the key must contain only one public key
	 * @param publicKeyString The armoured public key string
	 * @return An array of bytes of the public key
	 * @throws IOException
	 */
	public byte[] getPublicKeyBytes(String publicKeyString) throws IOException;
}
