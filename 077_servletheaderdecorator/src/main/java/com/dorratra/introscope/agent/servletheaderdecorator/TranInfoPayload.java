package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The value of a decorator response header: numbered parameters (0 the correlation GUID, 1 the
 * server's IP, 2 the agent, 3 the servlet, 4 the response time in ms, 8 the backends called, 9 the
 * host, 10 the process), written as "number=value" pairs in number order, separated by ';', each
 * value URL-encoded in UTF-8, e.g. "0=1F2E...;1=10.0.0.5".
 * <p>
 * The encoding (the decorator's security mode) says how that text goes into the header:
 * <ul>
 * <li>0, clear: as it is;</li>
 * <li>1, obfuscated: "O:" and the Base64 of the text reversed, which hides it from a casual look
 * only;</li>
 * <li>2, encrypted: "E:" and the Base64 of salt (16 bytes), IV (16 bytes) and the text encrypted with
 * PBEWithHmacSHA256AndAES_128 under the passphrase in introscope.agent.decorator.security.key;
 * without a passphrase no header is written;</li>
 * <li>3, base64: "B:" and the Base64 of the text.</li>
 * </ul>
 */
public class TranInfoPayload
{
	public static final int kEncodingClear = 0;
	public static final int kEncodingObfuscated = 1;
	public static final int kEncodingEncrypted = 2;
	public static final int kEncodingBase64 = 3;

	static final String kstKeyProperty = "introscope.agent.decorator.security.key";

	private static final String kstCipher = "PBEWithHmacSHA256AndAES_128";

	private static final int kiIterations = 1000;

	private static final SecureRandom sRandom = new SecureRandom();

	private final Map m_parameters = new TreeMap();

	private int m_iEncoding = kEncodingClear;

	/**
	 * Sets the parameter, replacing an earlier value of the same number.
	 */
	public void addParameter(int number, String value)
	{
		if (value != null)
			m_parameters.put(Integer.valueOf(number), value);
	}

	public void setEncoding(int encoding)
	{
		m_iEncoding = encoding;
	}

	/**
	 * @return the header value in the payload's encoding
	 * @throws InvalidKeyException in encrypted mode when no passphrase is configured
	 */
	public String toPayloadString() throws GeneralSecurityException, UnsupportedEncodingException
	{
		StringBuilder text = new StringBuilder();
		for (Object o : m_parameters.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			if (text.length() > 0)
				text.append(';');
			text.append(e.getKey()).append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
		}
		String clear = text.toString();

		switch (m_iEncoding)
		{
			case kEncodingObfuscated:
				return "O:" + Base64.getEncoder().encodeToString(new StringBuilder(clear).reverse().toString().getBytes("UTF-8"));
			case kEncodingEncrypted:
				return "E:" + Base64.getEncoder().encodeToString(encrypt(clear.getBytes("UTF-8")));
			case kEncodingBase64:
				return "B:" + Base64.getEncoder().encodeToString(clear.getBytes("UTF-8"));
			default:
				return clear;
		}
	}

	private static byte[] encrypt(byte[] clear) throws GeneralSecurityException
	{
		String passphrase = null;
		try
		{
			passphrase = AgentShim.getAgent().IAgent_getIndexedProperties().getProperty(kstKeyProperty);
		}
		catch (AgentNotAvailableException e)
		{
			// no agent, no passphrase
		}
		if (passphrase == null || passphrase.length() == 0)
			throw new InvalidKeyException("no passphrase in " + kstKeyProperty);

		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		sRandom.nextBytes(salt);
		sRandom.nextBytes(iv);
		SecretKey key = SecretKeyFactory.getInstance(kstCipher).generateSecret(new PBEKeySpec(passphrase.toCharArray()));
		Cipher cipher = Cipher.getInstance(kstCipher);
		cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, kiIterations, new IvParameterSpec(iv)));
		byte[] encrypted = cipher.doFinal(clear);

		byte[] result = new byte[salt.length + iv.length + encrypted.length];
		System.arraycopy(salt, 0, result, 0, salt.length);
		System.arraycopy(iv, 0, result, salt.length, iv.length);
		System.arraycopy(encrypted, 0, result, salt.length + iv.length, encrypted.length);
		return result;
	}
}
