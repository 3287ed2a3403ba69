package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute query of the schema JSON with the attributes read from its result.
 */
public class DBMonSQLAttributeMapping {

	private String query;
	private List<DBMonAttribute> attributes = new ArrayList<DBMonAttribute>();

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<DBMonAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<DBMonAttribute> attributes) {
		this.attributes = attributes;
	}
}
