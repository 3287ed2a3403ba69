package com.dorratra.isengard.util.io;

import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Writes and reads the Serializable objects that an Isengard stream has no own format for. The
 * keyed class loader names the loaders of the classes written and finds them again on reading.
 */
public interface ISerializationHandler {
	public void serialize(ObjectOutput output, Object object, IKeyedClassLoader keyedClassLoader) throws IOException;

	public Object deserialize(ObjectInput input, IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException, IOException;
}
