package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Like {@link MethodCallMessage}, except that
 * the params for the method are compressed.
 * Use only on a link: it will fail if you send it through a plain object output stream.
 */
public class CompressedMethodCallMessage extends MethodCallMessage {
    
	private static final long serialVersionUID = -4190349184669369276L;

	public CompressedMethodCallMessage() {
        super();
    }
    
    public CompressedMethodCallMessage(Method m, int interfaceVersion, Object[] p) {
        super(m, interfaceVersion, p);
    }
    
    protected Object getParamsForWriting(IsengardObjectOutputStream out, Object[] p) throws IOException {
        return SerializationUtils.serializeObjectToCompressedByteArray(out, p);
    }

    protected Object[] getParamsForReading(IsengardObjectInputStream in, Object p) throws IOException, ClassNotFoundException {
        return (Object[])SerializationUtils.getCompressedSerializedObjectFromByteArray(in, (byte[])p);
    }

}
