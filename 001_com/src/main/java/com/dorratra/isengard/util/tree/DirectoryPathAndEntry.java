package com.dorratra.isengard.util.tree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * @Title: DirectoryPathAndEntry.java
 *
 * @Description: Contains a path and one of its entries.
 */
public class DirectoryPathAndEntry implements Externalizable {
	private static final long serialVersionUID = 1142639365127876306L;
	
	/**
	 * Filled by readExternal after the public no-argument constructor runs during deserialization.
	 */
	private DirectoryPath fPath;
	private DirectoryEntry fEntry;
	
	/**
	 * Ctor.
	 */
	public DirectoryPathAndEntry() {
	}
	
	/**
	 * Ctor.
	 * @param path The path.
	 * @param entry The entry.
	 */
	public DirectoryPathAndEntry(DirectoryPath path, DirectoryEntry entry) {
		fPath = path;
		fEntry = entry;
	}
	
	/**
	 * Gets the directory path.
	 * @return The directory path.
	 */
	public DirectoryPath getPath() {
		return fPath;
	}
	
	/**
	 * Gets the directory entry.
	 * @return The directory entry.
	 */
	public DirectoryEntry getEntry() {
		return fEntry;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Path: (" + fPath + "), Entry: (" + fEntry + ")";
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DirectoryPathAndEntry) {
			DirectoryPathAndEntry compareTo = (DirectoryPathAndEntry) obj;
			// Equality and hashCode use only the path, so two objects with the same path but
			// different entries are equal.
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
		// readExternal reads in this same order, path then entry. Changing one side alone breaks
		// deserialization.
		out.writeObject(fPath);
		out.writeObject(fEntry);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fPath = (DirectoryPath) in.readObject();
		fEntry = (DirectoryEntry) in.readObject();
	}
}
