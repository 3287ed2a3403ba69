package com.dorratra.isengard.data;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Data that writes itself and is read back by a static method of its class,
 * <code>public static Object readExternal(ObjectInput in)</code>, so the class decides which
 * instance to return.
 */
public interface IIsengardStaticExternalizable {
	public void writeExternal(ObjectOutput out) throws IOException;
}
