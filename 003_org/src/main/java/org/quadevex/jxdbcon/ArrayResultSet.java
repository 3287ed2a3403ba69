package org.quadevex.jxdbcon;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.ListIterator;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * A read-only result set over rows held in memory, such as the answers of database metadata: each
 * row is an array with one value per column.
 */
public class ArrayResultSet extends AbstractRowsResultSet {

	private final Object[] rows;
	private final ResultSetMetaData metaData;

	/**
	 * @param ctx the conversion context of the values
	 * @param names the column names
	 * @param types the column types
	 * @param rows the rows, each an Object[] with one value per column
	 */
	public ArrayResultSet(ConversionContext ctx, String[] names, AbstractType[] types, Object[] rows) {
		super(ctx, types);
		this.rows = rows;
		this.metaData = new DefaultResultSetMetaData("", names, null, types);
	}

	protected ListIterator makeIterator() {
		return Arrays.asList(rows).listIterator();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
	}

	/**
	 * @return null: no statement made these rows
	 */
	public Statement getStatement() throws SQLException {
		return null;
	}

	public String getCursorName() throws SQLException {
		throw DefaultExceptions.notSupported();
	}
}
