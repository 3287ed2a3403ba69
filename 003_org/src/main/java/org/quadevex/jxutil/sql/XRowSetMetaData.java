package org.quadevex.jxutil.sql;

import javax.sql.RowSetMetaData;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ProxyType;

/**
 * Rowset metadata is kept in two parallel arrays: nameMeta holds names and table details, and
 * typeMeta holds type properties. Every setter takes a 1-based JDBC column index, so 0 or an index
 * past the count throws ArrayIndexOutOfBoundsException.
 */
public class XRowSetMetaData
	extends AbstractResultSetMetaData
	implements RowSetMetaData {

	ProxyType [] typeMeta;

	/**
	 * Starts with no columns and no type array, so setColumnCount must run before any type setter
	 * is called.
	 */
	public XRowSetMetaData () {
		super (new String [0], null);
	}

	public XRowSetMetaData (
		NameMetaData [] nameMeta,
		ProxyType [] typeMeta) {

		super (nameMeta, null);
		this.typeMeta = typeMeta;
	}
	
	/**
	 * Replaces all existing column metadata. Name entries are created here, but the typeMeta slots
	 * stay null, so type setters throw NullPointerException until ProxyType entries are put in.
	 */
	public void setColumnCount(int columnCount) {

		this.nameMeta = new NameMetaData [columnCount];
		for (int i = 0 ; i < columnCount ; i++) {
			nameMeta [i] = new NameMetaData (null);
		}
		this.typeMeta = new ProxyType [columnCount];
	}

	/**
	 * Sets whether the designated column is automatically numbered thus
	 * read-only.
	 */
	public void setAutoIncrement(int columnIndex, boolean property) {
		typeMeta[columnIndex - 1].autoIncrement = property;
	}

	/**
	 * Sets whether a column's case matters; this property is
	 * <code>true</code> for all character types such as <code>CHAR</code>.
	 */
	public void setCaseSensitive(int columnIndex, boolean property) {
		typeMeta[columnIndex - 1].caseSensitive = property;
	}

	/**
	 * Sets the designated column's table's catalog name.
	 */
	public void setCatalogName(int columnIndex, String catalogName) {
		// The entry returned by the setter is stored back in the slot. This works whether the
		// setter changes the entry or returns a new one.
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setCatalog(catalogName);
	}

	/**
	 * Sets the designated column's normal maximum width in chars.
	 */
	public void setColumnDisplaySize(int columnIndex, int sizeInChars) {
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setDisplaySize(sizeInChars);
	}

	/**
	 * Sets the designated column's suggested title for use in printouts
	 * and displays. 
	 */
	public void setColumnLabel(int columnIndex, String label) {
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setLabel(label);
	}

	/**
	 * Sets the designated column's table name.
	 */
	public void setTableName(int columnIndex, String tableName) {
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setTable(tableName);
	}

	/**
	 * Sets the designated column's name.
	 */
	public void setColumnName(int columnIndex, String columnName) {
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setColumn(columnName);
	}

	/**
	 * Sets the designated column's JDBC SQL type.
	 */
	public void setColumnType(int columnIndex, int SQLType) {
		typeMeta[columnIndex - 1].columnType = SQLType;
	}

	/**
	 * Sets the designated column's JDBC SQL type name.
	 */
	public void setColumnTypeName(int columnIndex, String SQLTypeName) {
		typeMeta[columnIndex - 1].columnTypeName = SQLTypeName;
	}

	/**
	 * Sets the designated column to be a cash value.
	 */
	public void setCurrency(int columnIndex, boolean property) {
		typeMeta[columnIndex - 1].currency = property;
	}

	/**
	 * Indicates whether values in the designated column can have the value
	 * of <code>null</code> using 
	 * ResultSetMetaData.columnNoNulls, ResultSetMetaData.columnNullable or
	 * ResultSetMetaData.columnNullableUnknown.
	 */
	public void setNullable(int columnIndex, int property) {
		typeMeta[columnIndex - 1].nullable = property;
	}

	/**
	 * Sets the number of decimal digits in the designated column for
	 * floating point and fixed point number types.
	 */
	public void setPrecision(int columnIndex, int precision) {
		typeMeta[columnIndex - 1].precision = precision;
	}

	/**
	 * Sets the designated column's number of digits to the right of the
	 * decimal point.
	 */
	public void setScale(int columnIndex, int magnitude) {
		typeMeta[columnIndex - 1].scale = magnitude;
	}

	/**
	 * Sets whether the designated column can be used in a where clause.
	 */
	public void setSearchable(int columnIndex, boolean property) {
		// DatabaseMetaData.typeSearchable : DatabaseMetaData.typePredNone
		typeMeta[columnIndex - 1].searchable = property
			? 3
			: 0;
	}

	/**
	 * Sets the designated column's table's schema name.
	 */
	public void setSchemaName(int columnIndex, String schemaName) {
		nameMeta[columnIndex - 1] = nameMeta[columnIndex - 1].setSchema(schemaName);
	}

	/**
	 * Sets whether a column contains a signed number.  This is
	 * <code>true</code> for types such as <code>BIGINT</code> and
	 * <code>float</code>.
	 */
	public void setSigned(int columnIndex, boolean property) {
		typeMeta[columnIndex - 1].signed = property;
	}

	/**
	 * Returns the ProxyType for a 1-based column, which is null after setColumnCount until that
	 * slot is filled.
	 */
	public AbstractType getType (int column) {
		return typeMeta[column - 1];
	}
}
