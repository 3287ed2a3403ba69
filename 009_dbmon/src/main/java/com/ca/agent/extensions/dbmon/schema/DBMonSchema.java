/*
 * Top-level holder for the list of monitored databases. createDbContext iterates it, and
 * addDatabase appends to the current list, which starts empty.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;

public class DBMonSchema {
	private List<DBMonInfoSchema> databases = new ArrayList<DBMonInfoSchema>();

	public List<DBMonInfoSchema> getDatabases() {
		return databases;
	}

	public void setDatabases(List<DBMonInfoSchema> databases) {
		this.databases = databases;
	}

	public void addDatabase(DBMonInfoSchema database) {
		this.databases.add(database);
	}
}
