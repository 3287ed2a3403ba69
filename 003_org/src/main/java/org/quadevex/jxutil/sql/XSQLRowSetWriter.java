/*
 * Saves the changes of an XCachedRowSet back to one database table as one transaction. writeData
 * takes column and table names from the rowset's metadata, prepares one INSERT and one DELETE up
 * front, and builds UPDATE statements only when needed, caching them by changed-column mask and
 * WHERE shape. It walks the rowset with deleted rows visible and keeps the original rowset in step
 * to supply old values for updated rows. A row that does not affect exactly one record stops the
 * walk and rolls everything back, and the boolean result reports success.
 */
package org.quadevex.jxutil.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

public class XSQLRowSetWriter implements RowSetWriter {

	public boolean writeData (RowSetInternal caller)
		throws SQLException {

		XCachedRowSet set = (XCachedRowSet)caller;

		ResultSetMetaData meta = set.getMetaData();
		String table = null;

		final int columnCount = meta.getColumnCount();
		// Slot 0 stays unused so that name[i] matches the 1-based JDBC column index; whereClause
		// relies on the same layout and loops up to name.length - 1.
		String [] name = new String [1 + columnCount];
		for (int i = 1 ; i <= columnCount ; i++) {
			name [i] = meta.getColumnName (i);
			final String tableName = meta.getTableName (i);
			// Columns with an empty table name are skipped; the rest must name the same table,
			// compared case-insensitively, so "emp" and "EMP" pass but "emp" and "dept" throw.
			if (0 < tableName.length()) {
				if (null == table) {
					table = tableName;
				} else if (!table.equalsIgnoreCase (tableName)) {
					throw AbstractExceptions.oneTabOnly();
				}
			}
		}

		if (null == table) {
			throw new IllegalArgumentException ("no table name");
		}

		Connection conn = caller.getConnection();
		// With auto-commit off, every statement below joins one transaction that the later
		// rollback or auto-commit restore ends.
		conn.setAutoCommit (false);

		StringBuffer sb = new StringBuffer ("INSERT INTO ");
		sb.append (table).append('(');
		for (int i = 1 ; i <= columnCount ; i++) {
			sb.append (name [i]).append (',');
		}
		// Drops the trailing comma; for columns A, B, C the statement becomes "INSERT INTO
		// T(A,B,C) VALUES (?,?,?)".
		sb.setLength (sb.length() - 1);
		sb.append (')').append (" VALUES (?");
		for (int i = 2 ; i <= columnCount ; i++) {
			sb.append (",?");
		}
		sb.append (')');
		PreparedStatement ipst = conn.prepareStatement (sb.toString());

		sb.setLength (0);
		sb.append ("DELETE FROM ").append (table).append (" WHERE ");
		for (int i = 1 ; i <= columnCount ; i++) {
			sb.append (name [i]).append ("=? AND ");
		}
		// Cuts the final "AND "; this shared statement serves only deleted rows with no NULL
		// values.
		sb.setLength (sb.length() - 4);
		PreparedStatement dpst = conn.prepareStatement (sb.toString());

		// update statements keyed by the mask of updated columns and the WHERE clause
		Map updStatements = new HashMap();

		XCachedRowSet orig = (XCachedRowSet)set.getOriginal();
		set.beforeFirst();
		set.setReturnsDeletedRows (true);

		boolean fail = false;
		try {
		// fail is tested after next(), so the first row that does not change exactly one record
		// ends the walk.
		for (; set.next() && !fail ; ) {
			if (set.rowInserted()) {
				for (int i = 1 ; i <= columnCount ; i++) {
					ipst.setObject (i, set.getObject (i));
				}
				fail = 1 != ipst.executeUpdate();
			}
			else if (set.rowDeleted()) {
				PreparedStatement pst = dpst;
				// Stops at the first NULL, after preparing a one-off statement that uses IS NULL
				// for each NULL column; values (1, null) give "DELETE FROM T WHERE A=? AND B IS
				// NULL ".
				for (int i = 1 ; i <= columnCount && dpst == pst ; i++) {
					if (null == set.getObject (i)) {
						pst = conn.prepareStatement ("DELETE FROM " + table + whereClause (name, set));
					}
				}
				// Parameters are numbered only for non-NULL values, matching the =? terms of
				// whichever statement was chosen.
				int p = 1;
				for (int i = 1 ; i <= columnCount ; i++) {
					if (null != set.getObject (i)) {
						pst.setObject (p++, set.getObject (i));
					}
				}
				fail = 1 != pst.executeUpdate();
				// Only the one-off statement is closed; the shared DELETE stays open for later
				// rows.
				if (dpst != pst) {
					pst.close();
				}
			}
			else if (set.rowUpdated()) {
				// orig advances only on updated and unchanged rows, and its current row gives the
				// old values the WHERE clause matches.
				orig.next();
				// Bit j marks column j + 1 as updated. The BitSet and the WHERE clause form the map
				// key, so rows that change the same columns and have NULLs in the same original
				// columns share one statement.
				final BitSet updatedColumns = set.curRow.updMask;
				final String updKey = updatedColumns + whereClause (name, orig);
				PreparedStatement upst = (PreparedStatement)
					updStatements.get (updKey);
				if (null == upst) {
					sb.setLength (0);
					sb.append ("UPDATE ").append (table).append (" SET ");
					String sep = "";
					for (int i = updatedColumns.nextSetBit (0)
							; 0 <= i
							; i = updatedColumns.nextSetBit (i + 1)) {

						sb.append (sep).append (name [i + 1]).append ("=?");
						sep = ", ";
					}
					sb.append (" WHERE ");
					for (int i = 1 ; i <= columnCount ; i++) {
						// Same shape as whereClause, so the cached statement agrees with the
						// updKey built from it.
						sb.append (name [i]).append (null == orig.getObject (i) ? " IS NULL" : "=?").append (" AND ");
					}
					sb.setLength (sb.length() - 4);
					upst = conn.prepareStatement (sb.toString());
					updStatements.put (updKey, upst);
				}
				int i = 1;
				for (int j = updatedColumns.nextSetBit (0)
						; 0 <= j
						; j = updatedColumns.nextSetBit (j + 1)) {

					// New values of the updated columns are bound first, then every non-NULL original
					// value for the WHERE clause. For example, mask {1} with 3 columns gives "SET B=?
					// WHERE A=? AND B=? AND C=?", which has 4 parameters.
					upst.setObject (i++, set.getObject (j + 1));
				}
				for (int k = 1 ; k <= columnCount ; k++) {
					if (null != orig.getObject (k)) {
						upst.setObject (i++, orig.getObject (k));
					}
				}
				fail = 1 != upst.executeUpdate();
			}
			else {
				System.err.println ("nothing special");
				orig.next();
			}
		}
		} catch (SQLException e) {
			// The transaction is undone and auto-commit restored before the driver error reaches
			// the caller.
			conn.rollback();
			conn.setAutoCommit (true);
			throw e;
		}

		if (fail) {
			conn.rollback();
		}
		// Under JDBC, turning auto-commit back on during a transaction commits it, so on success
		// this line commits the writes.
		conn.setAutoCommit (true);

		return !fail;
	}

	/**
	 * Builds " WHERE " with one test per column, "IS NULL" where the row's value is NULL and "=?"
	 * otherwise, then drops the last "AND ".
	 */
	private static String whereClause (String [] name, ResultSet row)
		throws SQLException {

		StringBuffer sb = new StringBuffer (" WHERE ");
		for (int i = 1 ; i < name.length ; i++) {
			sb.append (name [i]).append (null == row.getObject (i) ? " IS NULL AND " : "=? AND ");
		}
		sb.setLength (sb.length() - 4);
		return sb.toString();
	}
}
