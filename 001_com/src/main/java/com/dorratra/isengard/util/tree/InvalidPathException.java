package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * @Title: InvalidPathException.java
 *
 * @Description: Thrown when a path leads through a directory that does not exist.
 */
public class InvalidPathException extends IsengardException {
	private static final long serialVersionUID = -4531210667911573560L;

	private final String fPath;

	/**
	 * @param path the path, up to the first segment that does not exist
	 */
	public InvalidPathException(String path) {
		super("Path: " + path);
		fPath = path;
	}

	/**
	 * @return the path, up to the first segment that does not exist
	 */
	public String getPath() {
		return fPath;
	}
}
