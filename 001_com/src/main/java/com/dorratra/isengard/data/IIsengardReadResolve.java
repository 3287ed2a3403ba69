package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

/**
 * Data that, once read from an Isengard stream, is replaced by the object readResolve returns.
 */
public interface IIsengardReadResolve {
	/**
	 * @return the object to use in place of the one just read
	 */
	public Object readResolve() throws ObjectStreamException;
}
