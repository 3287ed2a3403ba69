/*
 * An error that carries its own message string, separate from any chained cause, and serializes
 * only that message through Externalizable.
 */
package com.dorratra.isengard;

import com.dorratra.util.exception.AChainingError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * IsengardComponent-specific error class.
 */
public class IsengardError extends AChainingError implements Externalizable {
    private static final long serialVersionUID = 6433454990493505568L;
    private String fMessage = "";
    
    /**
     * No-arg constructor. Used for externalization.
     */
    public IsengardError() {
        super();
    }
    
    public IsengardError(String message) {
        super();
        fMessage = message;
    }
    
    public IsengardError(String message, Throwable cause) {
        super(cause);
        fMessage = message;
    }

	public String getMessage() {
		return fMessage;
	}
    
    public String toString() {
        return getClass().getName() + ":" + fMessage;
    }
    
    /**
     * The cause and other superclass state are not in the stream, so only the message is restored.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fMessage = in.readUTF();
    }
    
    public void writeExternal(final ObjectOutput out) throws IOException {
        // writeUTF rejects null, so an error built with a null message cannot be written.
        out.writeUTF(fMessage);
    }
}
