package com.dorratra.isengard.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: DirectoryPathTokenizer.java
 *
 * @Description: Splits a directory path into its names, from the root down. "/a/b" and "a/b"
 * both give "a" then "b"; empty names, as in "/a//b" or a trailing '/', are skipped.
 */
public class DirectoryPathTokenizer {
	private final String[] fNames;
	private int fNext;

	/**
	 * Ctor.
	 * @param path The path string.
	 */
	public DirectoryPathTokenizer(String path) {
		List<String> names = new ArrayList<String>();
		for (String name : path.split("/")) {
			if (name.length() > 0) {
				names.add(name);
			}
		}
		fNames = names.toArray(new String[names.size()]);
		fNext = 0;
	}

	/**
	 * Ctor.
	 * @param path The path.
	 */
	public DirectoryPathTokenizer(DirectoryPath path) {
		this(path.getPathString());
	}

	/**
	 * @return whether a name is left
	 */
	public boolean hasNextPath() {
		return fNext < fNames.length;
	}

	/**
	 * @return the next name
	 */
	public String getNextPath() {
		return fNames[fNext++];
	}
}
