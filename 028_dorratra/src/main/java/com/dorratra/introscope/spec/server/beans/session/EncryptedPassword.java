package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPrivateDecryption;
import com.dorratra.util.encryption.RSAPublicEncryption;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A password in encrypted form, using private-public key encryption.
 */
public class EncryptedPassword implements IConstructorExternalizable {

    private final String fEncryptedPassword;

    public EncryptedPassword(String clearPassword,
            RSAPublicEncryption encryptor) throws CryptoException {

        // blank passwords are replaced by a placeholder before encryption
        if (clearPassword == null || clearPassword.equals("")) {
            clearPassword = "$%Blank_Passw0rds_are_bad!)(";
        }

        fEncryptedPassword = encryptor.encrypt(clearPassword);
    }


    public EncryptedPassword(String clearPassword, byte[] publicEncryptionBytes) throws CryptoException {
        this(clearPassword, new RSAPublicEncryption(publicEncryptionBytes));
    }


    /**
     * Constructor for serialization, it sets this object to the exact state of the serialized one.
     */
    public EncryptedPassword(ObjectInput in) throws IOException {
        fEncryptedPassword = in.readUTF();
    }


    public String getEncryptedPassword(){
        return fEncryptedPassword;
    }

    /**
     * Decrypts the password; the blank-password placeholder decrypts to an empty string.
     */
    public String decrypt(RSAPrivateDecryption decryptor)
        throws CryptoException {

        String password = decryptor.decrypt(fEncryptedPassword);
        if ("$%Blank_Passw0rds_are_bad!)(".equals(password)){
            password = "";
        }
        return password;
    }

    public void writeExternal(ObjectOutput out) throws IOException{
        out.writeUTF(fEncryptedPassword);
    }

}
