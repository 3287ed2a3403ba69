/*
 * Carries a Throwable as a message payload. The AMessage header is written first, then the
 * throwable as a single serialized object, and readExternal reads them back in the same order.
 * equals and hashCode both rely on the throwable's toString text, so they stay consistent with
 * each other.
 */
package com.dorratra.isengard.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UncheckedThrowableMessage
    extends
        AMessage
{
    private static final long serialVersionUID = 6288274189387182709L;
    private Throwable fThrowable;

    /**
     * Externalizable deserialization needs this public no-argument constructor; the throwable
     * stays null until readExternal sets it.
     */
    public UncheckedThrowableMessage() {
    }

    public UncheckedThrowableMessage(Throwable t) {
        fThrowable = t;
    }

    public Throwable getThrowable() {
        return fThrowable;
    }
    
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof UncheckedThrowableMessage)) return false;

        UncheckedThrowableMessage utm = (UncheckedThrowableMessage)obj;
        if (utm.getThrowable() == null)
        {
            if (getThrowable() == null) return true;
            return false;
        }
        // Throwables are equal when their toString text matches, so the stack traces and object
        // identity do not matter; a null throwable equals only another null.
        return getThrowable() != null && utm.getThrowable().toString().equals(getThrowable().toString());
    }

    public int hashCode()
    {
        int result = 17;
        result = 37*result + (getThrowable() == null ? 0 : getThrowable().toString().hashCode());
        return result;
    }
    
    public String toString() {
        return super.toString() + " UnCheckedThrowableMessage: {"+fThrowable+"}";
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
