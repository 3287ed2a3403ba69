/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI), version 4 wire format: a named collection of
 * values and of sub-collections (com.ibm.ws.pmi.wire.WpdCollection).
 */
package com.ibm.ws.pmi.wire;

import java.util.ArrayList;

public class WpdCollection {

	private final String fName;
	private final ArrayList fDataMembers = new ArrayList();
	private final ArrayList fSubCollections = new ArrayList();

	public WpdCollection(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	/** The values of this collection (WpdData, or the statistic objects of a newer server). */
	public ArrayList dataMembers() {
		return fDataMembers;
	}

	/** The WpdCollections under this one. */
	public ArrayList subCollections() {
		return fSubCollections;
	}

	public String toString() {
		return fName + fDataMembers + fSubCollections;
	}
}
