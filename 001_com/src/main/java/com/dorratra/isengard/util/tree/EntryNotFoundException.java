package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * @Title: EntryNotFoundException.java 
 *
 * @Description: Thrown when an entry does not exist in a directory.
 */
public class EntryNotFoundException extends IsengardException {
	private static final long serialVersionUID = -1164763249579699482L;
	
	private String fPath;
	
	/**
	 * Ctor.
	 * @param path The path that the entry doesn't exist for.
	 */
	public EntryNotFoundException(String path) {
		// No message is passed to the superclass, so the path appears only through getPath and
		// toString.
		fPath = path;
	}
	
	/**
	 * Gets the path that the entry does not exist for.
	 * @return The path.
	 */
	public String getPath() {
		return fPath;
	}
	
	/**
	 * @see IsengardException#toString()
	 */
	public String toString() {
		// Appends the path, e.g. "... for entry: /a/b".
		return super.toString() + " for entry: " + fPath;
	}
}
