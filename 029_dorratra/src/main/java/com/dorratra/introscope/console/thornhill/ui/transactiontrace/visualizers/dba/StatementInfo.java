/*
 * Classifies one normalized SQL string by its first SELECT, UPDATE or INSERT token and by the word
 * after its first INTO or FROM. It pairs that string with a PerformanceInfo that collects timings.
 * Equality and hashing use only the SQL text, so instances can key sets or maps of distinct
 * statements.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.dba;

public class StatementInfo {

	public static final int UNKNOWN = 0;
	public static final int QUERY   = 1;
	public static final int UPDATE  = 2;
	public static final int OTHER   = 3;

	private String fNormalizedSQL;
	private int fStatementType;
	private String fTable;
	private PerformanceInfo fPerformanceInfo;

	public StatementInfo(String normalizedSQL) {
		fNormalizedSQL = normalizedSQL;
		fStatementType = UNKNOWN;
		fTable = null;
		fPerformanceInfo = new PerformanceInfo();
		parse();
	}
	
	private void parse() {
		// Splitting is on single spaces only. For example, "INSERT INTO orders VALUES" yields
		// UPDATE and table orders.
		String[] tokens = fNormalizedSQL.split(" ");
		for(int i = 0; i < tokens.length; i++) {
			if(fStatementType == UNKNOWN) {
				if(tokens[i].equalsIgnoreCase("SELECT")) {
					fStatementType = QUERY;
				} else if(tokens[i].equalsIgnoreCase("UPDATE") || tokens[i].equalsIgnoreCase("INSERT")) {
					fStatementType = UPDATE;
				}
			}
			if((tokens[i].equalsIgnoreCase("INTO") || tokens[i].equalsIgnoreCase("FROM")) && fTable == null && i < tokens.length - 1) {
				// The pre-increment consumes the table token, so it is not tested as a keyword.
				fTable = tokens[++i];
			}
		}
	}

	public String getTable() {
		return fTable;
	}
	
	public int getStatementType() {
		return fStatementType;
	}
	
	public boolean equals(Object o) {
		if(o instanceof StatementInfo) {
			StatementInfo s = (StatementInfo)o;
			return fNormalizedSQL.equals(s.fNormalizedSQL);
		}
		return false;
	}
	
	public int hashCode() {
		return fNormalizedSQL.hashCode();
	}
	
	public PerformanceInfo getPerformanceInfo() {
		return fPerformanceInfo;
	}
	
}
