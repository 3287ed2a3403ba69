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
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.provider.JCERSACipher;
import org.bouncycastle.jce.provider.JDKKeyFactory;

/**
 * This class provides the services to encrypt
 * strings using an RSA PublicKey.
 *  
 */
public class RSAPublicEncryption {
    /**
     * The public key used for encryption
     */
    private PublicKey fPublicKey;
    /**
     * The public key bytes
     */
    private byte[] fKeyBytes;

    /**
     * Creates an instance of this class from the key file
     */
    public RSAPublicEncryption(File keyFile) throws IOException,
            CryptoException {
        this(new FileInputStream(keyFile));
    }

    /**
     * Creates an instance of this object using the given bytes
     * that hold the RSA public key data
     * @param keyBytes the bytes of the encoded RSA key
     * @throws CryptoException
     */
    public RSAPublicEncryption(byte[] keyBytes) throws CryptoException {
        initialize(keyBytes);
    }

    /**
     * Creates an instance of this object using the given data stream
     * that holds the RSA public key data
     * @param keyStream The input stream that contains the encoded
     * RSA key in binary format
     * @throws CryptoException
     * @throws IOException
     */
    public RSAPublicEncryption(InputStream keyStream) throws CryptoException,
            IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamCopier.copy(keyStream, bytes);
        initialize(bytes.toByteArray());
    }

    /**
     * Initializes instance of this class with the key
     * contained in the given byte array
     * @param keyBytes The X509 encoded RSA
     * Public key 
     * @throws CryptoException
     */
    private void initialize(byte[] keyBytes) throws CryptoException {
        fKeyBytes = keyBytes;
        try {
            fPublicKey = new MyKeyFactory()
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (InvalidKeySpecException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Returns all the bytes of the public key of this object
     * @return The public key bytes
     */
    public byte[] getPublicKeyBytes() {
        return fKeyBytes;
    }

    /**
     * Encrypts the given message using the RSA public key
     * of this instance. The result can be decrypted using
     * the PrivateKey that matches this public key
     * 
     * @param message The message to encrypt
     * @return Returns the encrypted message
     * @throws CryptoException
     */
    public String encrypt(String message) throws CryptoException {
        byte[] source = null;
        if (Boolean.getBoolean("platform.notASCII")) {
            try {
                source = message.getBytes("ISO8859-1");
            } catch (UnsupportedEncodingException ex) {
                throw new UnexpectedExceptionError(ex);
            }
        } else {
            try {
                // Be sure it is readable in all platforms
                source = message.getBytes("UTF8");
            } catch (UnsupportedEncodingException ex) {
                throw new CryptoException(ex);
            }
        }
        try {
            String result;
            if (source.length > 0) {
                MyCipher cipher = new MyCipher();
                cipher.init(Cipher.ENCRYPT_MODE, fPublicKey);
                byte[] encoded = new Base64().encode(cipher.doFinal(source));
                if (Boolean.getBoolean("platform.notASCII")) {
                    // be platform specific
                    result = new String(encoded, "ISO8859-1");
                } else {
                    // be standard
                    result = new String(encoded, "UTF8");
                }
            } else {
                // empty input is returned as is
                result = String.copyValueOf(message.toCharArray());
            }
            return result;
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Internal class providing access to the protected methods
     */
    private static class MyKeyFactory extends JDKKeyFactory.RSA {
        public PublicKey generatePublic(KeySpec keySpec)
                throws InvalidKeySpecException {
            return engineGeneratePublic(keySpec);
        }
    }

    /**
     * Internal class providing access to NoPadding protected init
     * and encryption methods
     */
    private static class MyCipher extends JCERSACipher.NoPadding {
        public void init(int mode, PublicKey key) throws InvalidKeyException {
            engineInit(mode, key, new SecureRandom());
        }

        public byte[] doFinal(byte[] data) throws IllegalBlockSizeException,
                BadPaddingException {
            return engineDoFinal(data, 0, data.length);
        }
    }

    public static void main(String[] args) throws Exception {
        File publicKeyFile = new File("keys/EM.public");
        RSAPublicEncryption encryptor = new RSAPublicEncryption(publicKeyFile);

        String data = "Test String";

        String encrypted = encryptor.encrypt(data);
        System.out.println("Encrypted to: " + encrypted);
    }
}
