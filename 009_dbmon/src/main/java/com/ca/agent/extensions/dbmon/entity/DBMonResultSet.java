package com.ca.agent.extensions.dbmon.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of one query's result, each row keyed by column name. Serialized with Gson as
 * {"resultSet":[{...},...]}, the document the schema's JSON paths ($.resultSet[*].COLUMN) read.
 */
public class DBMonResultSet {

	private List<Map<String, String>> resultSet = new ArrayList<Map<String, String>>();

	public void addToResultSet(Map<String, String> row) {
		resultSet.add(row);
	}

	public List<Map<String, String>> getResultSet() {
		return resultSet;
	}

	public void setResultSet(List<Map<String, String>> resultSet) {
		this.resultSet = resultSet;
	}
}
