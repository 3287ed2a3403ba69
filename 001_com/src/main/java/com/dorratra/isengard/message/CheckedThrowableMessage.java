/*
 * Carries a Throwable through the message network. The AMessage header (source address, flags,
 * sequence number) is written first, then the throwable as one serialized object, and reading
 * follows the same order. Equality and hashing compare the throwables by their toString text, not
 * by identity.
 */
package com.dorratra.isengard.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CheckedThrowableMessage
    extends
        AMessage
{
    private static final long   serialVersionUID = 2542661017496309684L;
    private Throwable           fThrowable;

    /**
     * Externalizable deserialization needs this no-argument constructor; fThrowable stays null
     * until readExternal fills it.
     */
    public CheckedThrowableMessage() {
    }

    public CheckedThrowableMessage(Throwable t) {
        fThrowable = t;
    }

    public Throwable getThrowable() {
        return fThrowable;
    }
    
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof CheckedThrowableMessage)) return false;

        CheckedThrowableMessage ctm = (CheckedThrowableMessage)obj;
        if (ctm.getThrowable() == null)
        {
            if (getThrowable() == null) return true;
            return false;
        }
        // Two distinct throwables of the same class with the same message compare equal, because
        // only their toString text is compared.
        return getThrowable() != null && ctm.getThrowable().toString().equals(getThrowable().toString());
    }

    public int hashCode()
    {
        int result = 17;
        result = 37*result + (getThrowable() == null ? 0 : getThrowable().toString().hashCode());
        return result;
    }
    
    public String toString() {
        return super.toString() + " CheckedThrowableMessage: {"+fThrowable+"}";
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(fThrowable);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        fThrowable = (Throwable)in.readObject();
    }
}
