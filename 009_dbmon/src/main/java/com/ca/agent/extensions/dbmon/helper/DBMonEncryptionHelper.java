/*
 * Finds plain-text password and private-key passphrase values in the bundle.properties files of
 * the monitored databases' extension directories and replaces them with encrypted values carrying
 * an ENC( prefix. encryptPasswordsAndUpdateFile gathers the distinct file paths,
 * encryptPasswordFromFile rewrites each file's text with a regex, and encryptPassword decides for
 * each value whether to encrypt it. A file is written back through FileHelper only when its text
 * changed. The prefix marks values that are already encrypted, so repeated runs leave them as they
 * are.
 */
package com.ca.agent.extensions.dbmon.helper;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.introscope.agent.IAgent;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DBMonEncryptionHelper {
    /**
     * Group 1 keeps the key: a standalone "password=" or "privateKeyPassPhrase=" anywhere in a
     * line. Group 2 takes the rest of that line, since '.' stops at line breaks; for example
     * "db.password=secret" gives "secret".
     */
    private static final Pattern passwordRelacementPattern = Pattern.compile("(\\bpassword=|privateKeyPassPhrase=)(.*)");
    public static final String APM_ENCRYPTION_PREFIX = "ENC(";
    private FileHelper fileHelper;
    private CommonEncryptionProvider cep;

    public DBMonEncryptionHelper() {
        this.fileHelper = new FileHelper();
        this.cep = new CommonEncryptionProvider();
    }

    /**
     * Exceptions from reading, encrypting or writing propagate to the caller, so a failure on one
     * file stops the remaining files, while files already rewritten stay rewritten.
     */
    public void encryptPasswordsAndUpdateFile(IAgent agent, List<DBMonMetricsContext> dbs) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Set<String> bundlePropertiesFile = new HashSet<String>();
        for (DBMonMetricsContext db : dbs) {
            // The set drops duplicate paths, so databases that share an extension directory cause
            // a single read and rewrite.
            bundlePropertiesFile.add(db.getDbInfoSchema().getExtensionDirectory() + File.separator + ("bundle.properties"));
        }
        // Each file is read whole, rewritten in memory and written back whole when a password was encrypted.
        for (String bundleFile : bundlePropertiesFile) {
            String file = fileHelper.readFileAsString(bundleFile);
            String updatedFile = encryptPasswordFromFile(file);
            if (!updatedFile.equals(file)) {
                updateDbMonFile(agent, bundleFile, updatedFile);
            }
        }
    }

    private void updateDbMonFile(IAgent agent, String file, String updatedContent) throws IOException {
        this.fileHelper.reWriteFile(agent.IAgent_getModuleFeedback(), file, updatedContent);
    }

    private String encryptPasswordFromFile(String file) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        StringBuffer stringBuffer = new StringBuffer();
        Matcher myMatcher = passwordRelacementPattern.matcher(file);
        while (myMatcher.find()) {
            String password = myMatcher.group(2);
            // The key text from group 1 is put back unchanged and only the value after it is
            // replaced.
            myMatcher.appendReplacement(stringBuffer, myMatcher.group(1) + encryptPassword(password));
        }
        myMatcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private String encryptPassword(String password) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        String encryptedPassword = password;
        // Null and empty values are kept, and so are values that already start with ENC(. As a
        // result, a file with nothing new to encrypt comes out equal to its input and is not
        // rewritten.
        if (null != encryptedPassword && !encryptedPassword.equals("") && !encryptedPassword.startsWith(APM_ENCRYPTION_PREFIX)) {
            encryptedPassword = APM_ENCRYPTION_PREFIX + this.cep.encrypt(password);
        }
        return encryptedPassword;
    }
}
