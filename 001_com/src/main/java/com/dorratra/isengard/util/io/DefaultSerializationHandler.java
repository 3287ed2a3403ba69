package com.dorratra.isengard.util.io;

import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.ObjectInputStreamWithLoader;
import com.dorratra.util.io.ObjectOutputStreamWithLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Standard implementation of <code>ISerializationHandler</code> for
 * maintaining the default serialization semantics on the <code>local</code>
 * system. This should be used as the local system serialization implementation
 * for any embedded serialization of a custom object.
 */
public class DefaultSerializationHandler implements ISerializationHandler {

    /**
     * @see com.dorratra.isengard.util.io.ISerializationHandler#serialize(java.io.ObjectOutput,
     *      java.lang.Object, com.dorratra.util.io.IKeyedClassLoader)
     */
    public void serialize(ObjectOutput output, Object object,
            IKeyedClassLoader keyedClassLoader) throws IOException {
    	final NonSyncByteArrayOutputStream bos = new NonSyncByteArrayOutputStream();
        final ObjectOutputStreamWithLoader objs = new ObjectOutputStreamWithLoader(
                bos, keyedClassLoader);
        objs.writeObject(object);
        objs.close();
        
        output.writeObject(bos.toByteArray());
    }

    /**
     * @see com.dorratra.isengard.util.io.ISerializationHandler#deserialize(java.io.ObjectInput,
     *      com.dorratra.util.io.IKeyedClassLoader)
     */
    public Object deserialize(ObjectInput input,
            IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException,
            IOException {
        byte[] bytes = (byte[]) input.readObject();
        NonSyncByteArrayInputStream bis = new NonSyncByteArrayInputStream(bytes);
        return new ObjectInputStreamWithLoader(bis, keyedClassLoader)
                .readObject();
    }

}
