package com.dorratra.introscope.epagent;

import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Contains helper methods to encrypt passwords read from property
 * file "IntroscopeEPASystem" and updates the same property file with
 * the encrypted passwords.
 */
public class EncryptionHelper {  
	
	/**
	 * "." is unescaped and \b matches after the '.' in "introscope.epagent...". Group 2 captures
	 * the rest of the line as the password.
	 */
	private static final Pattern keystorepasswordRelacementPattern = Pattern
			.compile("(\\bepagent.config.ssl.keystorepassword=)(.*)");

	private static final Pattern keyManagerpasswordRelacementPattern = Pattern
			.compile("(\\bepagent.config.ssl.keymanagerpassword=)(.*)");

	public static final String APM_ENCRYPTION_PREFIX = "ENC(";
	
	private static final String kkeystorePassword = "introscope.epagent.config.ssl.keystorepassword";
	private static final String kkeyManagerPassword = "introscope.epagent.config.ssl.keymanagerpassword";

	private FileHelper fileHelper = new FileHelper();
	private CommonEncryptionProvider cep = new CommonEncryptionProvider();
	private Boolean isKeystorePasswdEncrypted = false ;
	private Boolean isKeyMngrPasswdEncrypted = false ;
	private String encryptedKeystorePasswd = null;
	private String encryptedKeymngrPasswd = null;

	/**
	 * This method will encrypt the keystore password and key manager password if they are not
	 * already encrypted. It writes the encrypted passwords back to the property file specified 
	 * by the first parameter "bundleFile".
	 * 
	 * @param bundleFile is the location of property file IntroscopeEPASystem
	 * @param properties are the system properties
	 */
	public void encryptPasswordsAndUpdateFile(String bundleFile, IndexedProperties properties) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// Whether to encrypt is decided from the loaded properties, not from the file text. Both
		// properties must be present.
		isKeystorePasswdEncrypted = properties.getProperty(kkeystorePassword).startsWith(APM_ENCRYPTION_PREFIX);
		isKeyMngrPasswdEncrypted = properties.getProperty(kkeyManagerPassword).startsWith(APM_ENCRYPTION_PREFIX);

		String file = fileHelper.readFileAsString(bundleFile);
		String updatedFile = encryptPasswordFromFile(file);

		// The file is rewritten only when at least one password was still plain.
		if (!isKeystorePasswdEncrypted || !isKeyMngrPasswdEncrypted) {
			updateFile(bundleFile, updatedFile);
		}
	}

	/**
	 * This method writes the passwords to the property file
	 * specified by first parameter "file".
	 * 
	 * @param file is the name of the property file to be updated
	 * @param updatedContent is the updated content which will be written back to
	 * 			the file. 
	 */
	private void updateFile(String file, String updatedContent) throws IOException {
		fileHelper.reWriteFile(file, updatedContent);
	}

	/**
	 * This method updates the encrypted passwords to the string parameter specified by "file"
	 * and returns a string that contains the encrypted passwords and other property in the original
	 * file. 
	 * 
	 * @param file is the file contents in a String object.
	 */
	private String encryptPasswordFromFile(String file) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		StringBuffer stringBuffer = null;

		if (!isKeystorePasswdEncrypted) {
			stringBuffer = new StringBuffer();
			Matcher keystorePswdMatcher = keystorepasswordRelacementPattern.matcher(file);

			while (keystorePswdMatcher.find()) {
				if (!keystorePswdMatcher.group(2).startsWith(APM_ENCRYPTION_PREFIX)) {
					// encryptPassword returns a value that already has the ENC( prefix unchanged.
					// So the second call in the replacement still leaves a single ENC( layer.
					encryptedKeystorePasswd = encryptPassword(keystorePswdMatcher.group(2));
					
					// EPAgent property "epagent.config.ssl.keystorepassword" should be replaced
					// with the encrypted password.
					keystorePswdMatcher.appendReplacement(stringBuffer, keystorePswdMatcher.group(1)
							+ encryptPassword(encryptedKeystorePasswd));
				}
			}
			keystorePswdMatcher.appendTail(stringBuffer);
		}

		if (!isKeyMngrPasswdEncrypted) {
			Matcher keyMngrPswdMatcher = null;
			// The second pass works on the first pass's output so both replacements end up in the
			// result.
			if (!isKeystorePasswdEncrypted) {
				keyMngrPswdMatcher = keyManagerpasswordRelacementPattern.matcher(stringBuffer.toString());
			} else {
				keyMngrPswdMatcher = keyManagerpasswordRelacementPattern.matcher(file);
			}
			stringBuffer = new StringBuffer();
			while (keyMngrPswdMatcher.find()) {
				if (!keyMngrPswdMatcher.group(2).startsWith(APM_ENCRYPTION_PREFIX)) {
					encryptedKeymngrPasswd = encryptPassword(keyMngrPswdMatcher.group(2));
					
					// EPAgent property "epagent.config.ssl.keymanagerpassword" should be replaced
					// with the encrypted password.
					keyMngrPswdMatcher.appendReplacement(stringBuffer, keyMngrPswdMatcher.group(1)
							+ encryptPassword(encryptedKeymngrPasswd));
				}
			}
			keyMngrPswdMatcher.appendTail(stringBuffer);
		}

		// Falls back to the original text when neither pass ran.
		if (stringBuffer != null && stringBuffer.length() > 0) {
			return stringBuffer.toString();
		} else {
			return file;
		}
	}

	/**
	 * This method contains the logic to encrypt the password specified by
	 * the first parameter "password".
	 * 
	 * @param password to be encrypted
	 */

	private String encryptPassword(String password) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		String encryptedPassword = password;
		// Null, empty and already prefixed values are returned unchanged. "secret" becomes "ENC("
		// followed by the provider's output.
		if (!(encryptedPassword == null) && !encryptedPassword.equals("") && !encryptedPassword.startsWith(APM_ENCRYPTION_PREFIX)) {
			encryptedPassword = APM_ENCRYPTION_PREFIX+cep.encrypt(password);
		}

		return encryptedPassword;
	}

}
