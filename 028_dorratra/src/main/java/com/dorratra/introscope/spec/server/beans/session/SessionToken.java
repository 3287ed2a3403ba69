package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class that represents a unique user session in the HOPS.
 */
public class SessionToken implements Externalizable
{


	private static final long serialVersionUID = -727343808715430102L;
	private long fRandomKey;
	private PostOfficeSpecifier fSpecifier;

    /**
     * Construct a new <code>SessionToken</code> from a serialized hex string.
     * @param hexString the serialized hex string.
     * @return the newly constructed <code>SessionToken</code>.
     * @throws IOException
     * @throws ClassNotFoundException
     * @see #toSerializedHexString()
     */
    public static SessionToken newInstanceFromSerializedHexString(String hexString) throws IOException, ClassNotFoundException {
        if (hexString == null) {
            throw new NullPointerException("hex string is null.");
        }
        
        Class tokenClass = sessionTokenClass;
        if (tokenClass == null) {
            try {
                tokenClass = Class.forName("com.dorratra.introscope.spec.server.beans.session.SessionToken");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            sessionTokenClass = tokenClass;
        }
        
        return (SessionToken)SerializationUtils.getSerializableObjectFromString(hexString, tokenClass.getClassLoader());
    }
	/**
	 * Construct a serialized hex string from a <code>SessionToken</code>.
	 * @throws IOException
	 * @see #newInstanceFromSerializedHexString(String)
	 */
	public String toSerializedHexString() throws IOException {
        return SerializationUtils.serializableObjectToString(this);

	}

    /**
     * Construct a new <code>SessionToken</code> from a serialized base 64 string.
     * @param base64String the serialized base 64 string.
     * @return the newly constructed <code>SessionToken</code>.
     * @throws IOException
     * @throws ClassNotFoundException
     * @see #toSerializedBase64String()
     */
    public static SessionToken newInstanceFromSerializedBase64String(String base64String) throws IOException, ClassNotFoundException {
        if (base64String == null) {
            throw new NullPointerException("base64 string is null.");
        }
        
        Class tokenClass = sessionTokenClass;
        if (tokenClass == null) {
            try {
                tokenClass = Class.forName("com.dorratra.introscope.spec.server.beans.session.SessionToken");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            sessionTokenClass = tokenClass;
        }
        
        return (SessionToken)SerializationUtils.getSerializableObjectFromBase64String(base64String, tokenClass.getClassLoader());
    }
    
    /**
     * Construct a new <code>SessionToken</code> from a serialized base 64 or hex string.
     * @param serializedString the serialized string.
     * @return the newly constructed <code>SessionToken</code>.
     * @throws IOException
     * @throws ClassNotFoundException
     * @see #toSerializedString()
     */
    public static SessionToken newInstanceFromSerializedString(String serializedString) throws IOException, ClassNotFoundException {
        SessionToken token = null;
        if (serializedString.endsWith("=")) {
            token = newInstanceFromSerializedBase64String(serializedString);
        } else {
            try {
                token = newInstanceFromSerializedBase64String(serializedString);
            } catch (Exception e) {
                token = newInstanceFromSerializedHexString(serializedString);
            }
        }
        return token;
    }

    /**
     * Construct a serialized base 64 string from a <code>SessionToken</code>.
     * @throws IOException
     * @see #newInstanceFromSerializedBase64String(String)
     */
    public String toSerializedBase64String() throws IOException {
        return SerializationUtils.serializableObjectToBase64String(this);

    }
    
    /**
     * Construct a serialized string from a <code>SessionToken</code>.
     * @throws IOException
     * @see #newInstanceFromSerializedString(String)
     */
    public String toSerializedString() throws IOException {
        
        String encoded = null;
        boolean useBase64Encoding = false;
        try {
            encoded = toSerializedBase64String();
            SessionToken deserialized = newInstanceFromSerializedBase64String(encoded);
            useBase64Encoding = this.equals(deserialized);
        } catch (Exception e) {
            useBase64Encoding = false;
        }
        
        if (!useBase64Encoding) {
            encoded = toSerializedHexString();
        }
        
            
        return encoded;
    }
	
    /** Needed for externalization. */
	public SessionToken(){
		// empty constructor for unserialization
	}

	/**
	 * Create a session token using a specifier and a random key.
	 */
	public SessionToken(PostOfficeSpecifier specifier, long key){
		fSpecifier = specifier;
		fRandomKey = key;
	}

	/**
	 * return the specifier.
	 */
	public PostOfficeSpecifier getSpecifier(){
		return fSpecifier;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		fSpecifier = (PostOfficeSpecifier)in.readObject();
		fRandomKey = in.readLong();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(fSpecifier);
		out.writeLong(fRandomKey);
	}


	public boolean equals(Object obj){
		if (obj == this) return true;
		if (obj instanceof SessionToken) {
			if (((SessionToken)obj).fRandomKey == this.fRandomKey) return true;
		}
		return false;
	}

	public int hashCode(){
		return (int) fRandomKey;// uses the low 32 bits of the key
	}

    public String toString(){

    	return new StringBuffer("key: ").append(fRandomKey).append(", po: ").append(fSpecifier).toString();
    }


    /**
     * The SessionToken class, loaded on demand.
     */
    static Class sessionTokenClass;


}
