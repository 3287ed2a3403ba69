package org.quadevex.jxdbcon;

import java.util.Map;

import org.quadevex.jxutil.sql.AbstractResultSetMetaData;
import org.quadevex.jxutil.sql.type.AbstractType;

/**
 * The description of a result set's columns from their names and their driver types.
 */
public class DefaultResultSetMetaData extends AbstractResultSetMetaData {

	private final AbstractType[] types;

	/**
	 * @param catalogName the catalog of every column
	 * @param cols the column names
	 * @param typeMap the connection's type map (SQL type name -> Java class), or null
	 * @param types the column types, in the order of the names
	 */
	public DefaultResultSetMetaData(String catalogName, String[] cols, Map typeMap, AbstractType[] types) {
		super(catalogName, cols, typeMap);
		this.types = types;
	}

	protected AbstractType getType(int col) {
		return types[col - 1];
	}
}
