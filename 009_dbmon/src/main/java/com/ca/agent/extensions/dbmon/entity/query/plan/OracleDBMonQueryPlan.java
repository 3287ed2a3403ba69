package com.ca.agent.extensions.dbmon.entity.query.plan;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of an Oracle plan table: a plan step, serialized by its column names.
 */
public class OracleDBMonQueryPlan extends DBMonQueryPlan {
	private String ID;
	private String PARENT_ID;
	private String DEPTH;
	private String OPERATION;
	private String OPTIONS;
	private String OBJECT_OWNER;
	private String OBJECT_NAME;
	private String COST;
	private String CARDINALITY;
	private String BYTES;
	private String CPU_COST;
	private String IO_COST;
	private String TIME;

	public OracleDBMonQueryPlan(ResultSet rs) {
		super(rs);
	}

	/**
	 * Reads the current row; a column the plan query does not select stays null.
	 */
	public DBMonQueryPlan mapResultToPlan() throws SQLException {
		ID = getColumn("ID");
		PARENT_ID = getColumn("PARENT_ID");
		DEPTH = getColumn("DEPTH");
		OPERATION = getColumn("OPERATION");
		OPTIONS = getColumn("OPTIONS");
		OBJECT_OWNER = getColumn("OBJECT_OWNER");
		OBJECT_NAME = getColumn("OBJECT_NAME");
		COST = getColumn("COST");
		CARDINALITY = getColumn("CARDINALITY");
		BYTES = getColumn("BYTES");
		CPU_COST = getColumn("CPU_COST");
		IO_COST = getColumn("IO_COST");
		TIME = getColumn("TIME");
		return this;
	}
}
