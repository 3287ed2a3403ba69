package com.ca.agent.extensions.dbmon.entity.query.plan;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of a MySQL (or MariaDB) EXPLAIN result: a plan step, serialized by its column names.
 */
public class MySqlDBMonQueryPlan extends DBMonQueryPlan {
	private String id;
	private String select_type;
	private String table;
	private String partitions;
	private String type;
	private String possible_keys;
	private String key;
	private String key_len;
	private String ref;
	private String rows;
	private String filtered;
	private String Extra;

	public MySqlDBMonQueryPlan(ResultSet rs) {
		super(rs);
	}

	/**
	 * Reads the current row; a column the server's EXPLAIN does not have stays null.
	 */
	public DBMonQueryPlan mapResultToPlan() throws SQLException {
		id = getColumn("id");
		select_type = getColumn("select_type");
		table = getColumn("table");
		partitions = getColumn("partitions");
		type = getColumn("type");
		possible_keys = getColumn("possible_keys");
		key = getColumn("key");
		key_len = getColumn("key_len");
		ref = getColumn("ref");
		rows = getColumn("rows");
		filtered = getColumn("filtered");
		Extra = getColumn("Extra");
		return this;
	}
}
