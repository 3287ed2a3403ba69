package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * @Title: EntryAlreadyExistsException.java 
 *
 * @Description: Thrown when an entry already exists in a directory.
 */
public class EntryAlreadyExistsException extends IsengardException {
	private static final long serialVersionUID = 8490142616717210739L;
	
	/**
	 * Both fields stay null when the no-argument constructor is used.
	 */
	private DirectoryEntry fEntry;
	private String fPath;
	
	/**
	 * Ctor.
	 */
	public EntryAlreadyExistsException() {
	}
	
	/**
	 * Ctor.
	 * @param path The path that the entry is trying to be created at.
	 * @param entry The entry already at that path.
	 */
	public EntryAlreadyExistsException(String path, DirectoryEntry entry) {
		// The message carries only the path. The existing entry is reachable through
		// getDirectoryEntry.
		super("Path: " + path);
		
		fPath = path;
		fEntry = entry;
	}
	
	/**
	 * Gets the directory entry that exists at the path already.
	 * @return The directory entry.
	 */
	public DirectoryEntry getDirectoryEntry() {
		return fEntry;
	}
	
	/**
	 * Gets the path that the entry is located at.
	 * @return The path.
	 */
	public String getPath() {
		return fPath;
	}
}
