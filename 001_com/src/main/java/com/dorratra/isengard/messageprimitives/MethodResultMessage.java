/*
 * Carries the return value of a remote method call: the AMessage header followed by the result as
 * one serialized object. Both directions call the header helpers directly instead of going through
 * the superclass Externalizable methods.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MethodResultMessage
    extends
        AMessage
{
    private static final long serialVersionUID = 3956825270833352860L;

    protected Object fResult;
    
    public MethodResultMessage() {
    }
    
    public MethodResultMessage(Object result) {
        fResult = result;
    }
    
    public Object getResult() {
        return fResult;
    }
    
    public String toString() {
        return ("MethodResultMessage: {"+fResult+"}");
    }
    
    
    public void writeExternal(ObjectOutput out) throws IOException {
        writeAMessage(out);
        out.writeObject(fResult);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readAMessage(in);

        // clear the last message's source address
        if (in instanceof IsengardObjectInputStream) {
        	((IsengardObjectInputStream)in).setLastMessageSourceAddress(null);
        }

        // readAMessage has recorded this message's source on an IsengardObjectInputStream. That
        // value is cleared to null before the result is read, so anything that consults it during
        // readObject finds null.
        fResult = in.readObject();
    }

}
