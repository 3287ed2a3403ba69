/*
 * Fills an ILogonCredentials object with host, port, user name and password from a Properties
 * source, by default the JVM system properties. Each short key such as "host" wins over its
 * introscope.enterprisemanager.* counterpart, which in turn wins over a built-in default. When an
 * "encryptedpassword" property is present, the nested EncryptionUtil Base64-decodes and
 * AES-decrypts it, and the result replaces the password already set. Encrypt and decrypt share one
 * fixed key and IV, so text encrypted by one can be read back by the other.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.introscope.clws.ILogonCredentials;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class LogonCredentialsParser
{

    public static class EncryptionUtil
    {

        /**
         * Null or empty input is returned unchanged. Otherwise the Base64 text is decoded,
         * decrypted and turned into a String with the platform default charset, the same one
         * encrypt uses, so a round trip needs matching defaults on both sides.
         */
        public static String decrypt(String encodedBase64Password)
            throws Exception
        {
            String decryptedPassword = encodedBase64Password;
            if(decryptedPassword != null && decryptedPassword.length() > 0)
            {
                byte base64ByteArray[] = Base64.decodeBase64(encodedBase64Password.getBytes());
                byte decryptedByteArray[] = decrypt(base64ByteArray, base64ByteArray.length);
                decryptedPassword = new String(decryptedByteArray);
            }
            return decryptedPassword;
        }

        public static String encrypt(String cleartext)
            throws Exception
        {
            String encodedPassword = cleartext;
            // A null cleartext throws here. ISO10126 padding rounds the cipher output up to whole
            // 16-byte blocks: for example, a 5-byte password gives 16 bytes, which Base64 turns
            // into 24 characters.
            byte encodedByteArray[] = encrypt(cleartext.getBytes(), cleartext.getBytes().length);
            encodedPassword = new String(Base64.encodeBase64(encodedByteArray));
            return encodedPassword;
        }

        public static byte[] encrypt(byte decrypted[], int totalLength)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
        {
            Cipher encryptCipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(rijndaelIv);
            byte encrypted[] = null;
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
            params.init(ivSpec);
            SecretKeySpec aesKeySpec = new SecretKeySpec(rijndaelKey128, "AES");
            // Mode 1 is Cipher.ENCRYPT_MODE. The IV is passed in through AlgorithmParameters and
            // must match the one decrypt uses.
            encryptCipher.init(1, aesKeySpec, params);
            encrypted = encryptCipher.doFinal(decrypted, 0, totalLength);
            return encrypted;
        }

        public static byte[] decrypt(byte encrypted[], int totalLength)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
        {
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(rijndaelIv);
            byte decrypted[] = null;
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
            params.init(ivSpec);
            SecretKeySpec aesKeySpec = new SecretKeySpec(rijndaelKey128, "AES");
            // Mode 2 is Cipher.DECRYPT_MODE. Input whose length is not a multiple of 16 makes
            // doFinal throw IllegalBlockSizeException, and the padding bytes are removed from the
            // result.
            decryptCipher.init(2, aesKeySpec, params);
            decrypted = decryptCipher.doFinal(encrypted, 0, totalLength);
            return decrypted;
        }

        // 128-bit AES key (placeholder)
        static byte rijndaelKey128[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
        };
        static byte rijndaelIv[] = {
            50, 97, -17, 100, 70, -97, -23, 19, 91, 34,
            108, -103, -66, 21, -40, 105
        };

        public EncryptionUtil()
        {
        }
    }


    public LogonCredentialsParser()
    {
        this(System.getProperties());
    }

    public LogonCredentialsParser(Properties properties)
    {
        this.properties = properties;
    }

    public void parseInto(ILogonCredentials logonCredentials)
    {
        logonCredentials.setHostName(properties.getProperty("host", properties.getProperty("introscope.enterprisemanager.hostname", "localhost")));
        logonCredentials.setPassword(properties.getProperty("password", properties.getProperty("introscope.enterprisemanager.password", "")));
        logonCredentials.setPort(properties.getProperty("port", properties.getProperty("introscope.enterprisemanager.port", "5001")));
        logonCredentials.setUserName(properties.getProperty("user", properties.getProperty("introscope.enterprisemanager.username", "Admin")));
        // A present but empty value reaches decrypt, which returns it unchanged, so the password
        // becomes the empty string. If decryption throws, only a message is printed and the plain
        // password set above stays in place.
        if(properties.getProperty("encryptedpassword") != null)
            try
            {
                String encryptedPassword = properties.getProperty("encryptedpassword");
                String decryptedPassword = EncryptionUtil.decrypt(encryptedPassword);
                logonCredentials.setPassword(decryptedPassword);
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer("Failed to decrypt the encrypted password. Reason : ")).append(ex.getMessage()).toString());
            }
    }

    private Properties properties;
}
