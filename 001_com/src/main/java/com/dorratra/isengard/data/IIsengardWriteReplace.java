package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

/**
 * Data that is written to an Isengard stream as the object writeReplace returns.
 */
public interface IIsengardWriteReplace {
	/**
	 * @return the object to write in place of this one
	 */
	public Object writeReplace() throws ObjectStreamException;
}
