package com.dorratra.isengard.util.tree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * @Title: DirectoryPath.java
 *
 * @Description: Represents a path in a directory.
 */
public class DirectoryPath implements Externalizable {
	private static final long serialVersionUID = -8782832069197364001L;
	
	/**
	 * Externalizable deserialization builds the object with the public no-argument constructor,
	 * and readExternal then fills this in.
	 */
	private String fPath;
	
	/**
	 * Ctor.
	 */
	public DirectoryPath() {
	}
	
	/**
	 * Ctor.
	 */
	public DirectoryPath(String path) {
		fPath = path;
	}
	
	/**
	 * Gets the path string.
	 * @return The path string.
	 */
	public String getPathString() {
		return fPath;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return fPath;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DirectoryPath) {
			DirectoryPath compareTo = (DirectoryPath) obj;
			return fPath.equals(compareTo.fPath);
		}
		
		return false;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fPath.hashCode();
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF throws NullPointerException for a null path, and UTFDataFormatException when
		// the modified UTF-8 form exceeds 65535 bytes.
		out.writeUTF(fPath);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fPath = in.readUTF();
	}
}
