package com.dorratra.util.io;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * An object that writes its own state with {@link #writeExternal} and is read back through a
 * public constructor that takes a {@link java.io.ObjectInput} and reads the same fields in the
 * same order.
 */
public interface IConstructorExternalizable extends Serializable
{
	public void writeExternal(ObjectOutput out) throws IOException;
}
