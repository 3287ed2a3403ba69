/*
 * An Error that holds the AMessage a receiver did not expect, exposed through getTheMessage and
 * included in toString.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UnexpectedMessageError extends Error {
    private static final long serialVersionUID = -437604659491779067L;

    private AMessage fMessage;

    public UnexpectedMessageError() {}

    public UnexpectedMessageError(AMessage message) {
        fMessage = message;
    }

    public AMessage getTheMessage() {
        return fMessage;
    }

    public String toString() {
        return super.toString() + " UnexpectedMessageError: {"+fMessage+"}";
    }

    /**
     * Only the message object is written and read here; the error's detail text and stack trace
     * are not.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fMessage);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fMessage = (AMessage)in.readObject();
    }
}
