package com.dorratra.util.encryption;

import com.dorratra.org.apache.commons.codec.binary.Base64;
import com.dorratra.util.exception.UnexpectedExceptionError;
import org.quadevex.jxutil.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCERSACipher;
import org.bouncycastle.jce.provider.JDKKeyFactory;

/**
 * This class provides the services to decrypt
 * strings using an RSA PrivateKey.
 */
public class RSAPrivateDecryption {

	/**
	 * Creates an instance of this object using the given data stream
	 * that holds the RSA private key data
	 * @param keyStream The input stream that contains the encoded
	 * RSA private key to use for decrypting the input String
	 * @throws CryptoException
	 * @throws IOException
	 */
	public RSAPrivateDecryption(InputStream keyStream)
			throws CryptoException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StreamCopier.copy(keyStream, bytes);
		initialize(bytes.toByteArray());
	}

	/**
	 * Creates an instance of this object using the given bytes
	 * that hold the RSA private key data
	 * @param keyBytes the bytes of the RSA encoded private key 
	 * @throws CryptoException
	 * @throws IOException
	 */
	public RSAPrivateDecryption(byte[] keyBytes) throws CryptoException,
			IOException {
		initialize(keyBytes);
	}

	/**
	 * Creates an instance of this object using the given key file
	 * that holds the private key data
	 * @param file The file that contains the RSA
	 * private key encoded to decrypt the String messages
	 * @throws IOException
	 * @throws CryptoException
	 */
	public RSAPrivateDecryption(File file) throws IOException, CryptoException {
		this(new FileInputStream(file));
	}

	/**
	 * Initializes instance of this class with the key
	 * contained in the given byte array
	 * @param keyBytes The PKCS8 encoded RSA
	 * private key 
	 * @throws IOException
	 * @throws CryptoException
	 */
	private void initialize(byte[] keyBytes) throws IOException,
			CryptoException {
		bc = new BouncyCastleProvider();
		try {
			key = new MyKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(
					keyBytes));
		} catch (InvalidKeySpecException ex) {
			throw new CryptoException(ex);
		}
	}

	/**
	 * Decrypts the given base64 encoded message using the RSA private key
	 * of this instance. This should be used to decode a
	 * message that was encrypted using the matching RSA public key
	 * 
	 * @param message The message to decrypt
	 * @return Returns the decrypted message
	 * @throws CryptoException
	 */
	public String decrypt(String message) throws CryptoException {
		byte[] sourceBytes = null;
		if (Boolean.getBoolean("platform.notASCII")) {
			try {
				sourceBytes = message.getBytes("ISO8859-1");
			} catch (UnsupportedEncodingException ex) {
				throw new UnexpectedExceptionError(ex);
			}
		} else {
			try {
				// Be sure it is readable in all platforms
				sourceBytes = message.getBytes("UTF8");
			} catch (UnsupportedEncodingException ex) {
				throw new UnexpectedExceptionError(ex);
			}
		}
		try {
			byte[] decoded = new Base64().decode(sourceBytes);
			MyCipher cipher = new MyCipher();
			cipher.init(Cipher.DECRYPT_MODE, key);
			sourceBytes = cipher.doFinal(decoded);
		} catch (Exception ex) {
			throw new CryptoException(ex);
		}
		String result = null;
		if (Boolean.getBoolean("platform.notASCII")) {
			try {
				result = new String(sourceBytes, "ISO8859-1");
			} catch (UnsupportedEncodingException ex) {
				throw new UnexpectedExceptionError(ex);
			}
		} else {
			try {
				// Be sure it is readable in all platforms
				result = new String(sourceBytes, "UTF8");
			} catch (UnsupportedEncodingException ex) {
				throw new UnexpectedExceptionError(ex);
			}
		}
		return result;
	}

	/**
	 * Internal class providing access to the protected methods
	 */
	private static class MyKeyFactory extends JDKKeyFactory.RSA {
		public PrivateKey generatePrivate(KeySpec keySpec)
				throws InvalidKeySpecException {
			return engineGeneratePrivate(keySpec);
		}
	}

	/**
	 * Internal class providing access to NoPadding protected init
	 * and decryption methods
	 */
	private static class MyCipher extends JCERSACipher.NoPadding {
		public void init(int mode, PrivateKey key) throws InvalidKeyException {
			engineInit(mode, key, new SecureRandom());
		}

		public byte[] doFinal(byte[] data) throws IllegalBlockSizeException,
				BadPaddingException {
			return engineDoFinal(data, 0, data.length);
		}
	}

	/**
	 * The BouncyCastle provider instance
	 */
	BouncyCastleProvider bc;

	/**
	 * The private key used for decryption
	 */
	private PrivateKey key;

	public static void main(String[] args) throws Exception {
		File publicKeyFile = new File("keys/EM.public");
		RSAPublicEncryption encryptor = new RSAPublicEncryption(publicKeyFile);

		File privateKeyFile = new File("keys/EM.private");
		RSAPrivateDecryption decryptor = new RSAPrivateDecryption(
				privateKeyFile);
		String data = "Test String";

		String encrypted = encryptor.encrypt(data);
		System.out.println("Encrypted to: " + encrypted);

		String decrypted = decryptor.decrypt(encrypted);
		System.out.println("Decrypted to: " + decrypted);

	}
}
