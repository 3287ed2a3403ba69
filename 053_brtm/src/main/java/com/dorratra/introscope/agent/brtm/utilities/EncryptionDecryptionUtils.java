package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the agent's names that the browser agent's response decoration hands to the browser,
 * which sends them back with its metrics. The key is the SHA-256 of the passphrase in
 * introscope.agent.browseragent.encryption.key (its first 16 bytes, AES-128); the result is the
 * URL-safe Base64 of a 12 byte IV followed by the AES/GCM cipher text. Without a passphrase
 * nothing is encrypted.
 */
public final class EncryptionDecryptionUtils
{
	private static final Module BA_MODULE = new Module("BrowserAgent");

	static final String kKeyProperty = "introscope.agent.browseragent.encryption.key";

	private static final SecureRandom sRandom = new SecureRandom();

	private EncryptionDecryptionUtils()
	{
	}

	/**
	 * @return the encrypted value, or null when the value is null, no passphrase is configured or
	 *         the encryption fails
	 */
	public static String encrypt(String value, IModuleFeedbackChannel feedback)
	{
		if (value == null)
			return null;
		String passphrase = null;
		try
		{
			passphrase = AgentShim.getAgent().IAgent_getIndexedProperties().getProperty(kKeyProperty);
		}
		catch (AgentNotAvailableException e)
		{
			// no agent, no passphrase
		}
		if (passphrase == null || passphrase.length() == 0)
		{
			if (feedback.isDebugEnabled())
				feedback.debug(BA_MODULE, "No " + kKeyProperty + " set, the agent names are not sent to the browser");
			return null;
		}
		try
		{
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)), 16);
			byte[] iv = new byte[12];
			sRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
		}
		catch (GeneralSecurityException e)
		{
			feedback.error(BA_MODULE, "Cannot encrypt the agent information: " + e.getMessage());
			return null;
		}
	}
}
