/*
 * Sends a method result as a length-prefixed block of compressed bytes instead of a plain
 * serialized object. writeExternal writes the AMessage header, compresses fResult through
 * SerializationUtils, and then writes the byte count followed by the bytes. readExternal reads
 * these back in the same order and decompresses them.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Like {@link MethodResultMessage}, except the fResult object is compressed. */
public final class CompressedMethodResultMessage
    extends
        MethodResultMessage
{
    private static final long serialVersionUID = 3956825270833352860L;
    
    public CompressedMethodResultMessage() {
    }
    
    public CompressedMethodResultMessage(Object result) {
        super(result);
    }
    
    public String toString() {
        return ("CompressedMethodResultMessage: {"+fResult+"}");
    }
    
    
    public void writeExternal(ObjectOutput out) throws IOException {
        writeAMessage(out);
        // The cast requires out to be an IsengardObjectOutputStream; any other ObjectOutput fails
        // with a ClassCastException.
        byte[] outputBytes = SerializationUtils.serializeObjectToCompressedByteArray((IsengardObjectOutputStream)out, fResult);
        out.writeInt(outputBytes.length);
        out.write(outputBytes);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // This overrides the parent's readExternal, so the stream's last message source address
        // stays set to this message's source and is not reset to null.
        readAMessage(in);
        int dataLen = in.readInt();
        byte[] inData = new byte[dataLen];
        in.readFully(inData);
        fResult = SerializationUtils.getCompressedSerializedObjectFromByteArray((IsengardObjectInputStream)in, inData);
    }

}
