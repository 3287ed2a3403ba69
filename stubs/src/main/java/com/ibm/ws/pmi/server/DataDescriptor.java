/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the path of a module or
 * sub-collection in the server's registry (com.ibm.ws.pmi.server.DataDescriptor).
 */
package com.ibm.ws.pmi.server;

public class DataDescriptor {

	private final String[] fPath;

	public DataDescriptor(String[] path) {
		fPath = path.clone();
	}

	String[] getPath() {
		return fPath;
	}

	/** The last name of the path. */
	public String getName() {
		return fPath.length == 0 ? null : fPath[fPath.length - 1];
	}

	public String toString() {
		return String.join("/", fPath);
	}
}
