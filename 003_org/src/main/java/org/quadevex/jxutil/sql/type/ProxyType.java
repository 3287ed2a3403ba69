package org.quadevex.jxutil.sql.type;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 *  ProxyTypes are instantiated from ResultSetMetaData and are thus best suited for wrapping
 *  external source. This class basically adds vendor specific flags to the type and implements
 *  the miscellaneous methods ignored by column storages. It wraps another AbstractType to provide
 *  data storage.
 * 
 */
public class ProxyType extends AbstractType {
	
	/**
	 * 	The type for this proxy. We implement the proxies to basically ignore
	 *  the OpenType for the data cell while still filling in the miscellaneous methods for identification,
	 *  cloning, literal creation etc. Thus ProxyTypes will wrap other types taking over those properties
	 *  that are mostly ignored in data cells
	 */
	public AbstractType type;

	/**
	 * The vendor type tag
	 */
	public int columnType;
	
	/**
	 * The vendor type name
	 */
	public String columnTypeName;

	/**
	 * The precision of this proxy
	 */
	public int precision;
	
	/**
	 * The scale of this proxy
	 */
	public int scale;
	
	/**
	 * Is the column autoincrement?
	 */
	public boolean autoIncrement;
	
	/**
	 * Is the column case sensitive?
	 */
	public boolean caseSensitive;
	
	/**
	 * Is the column an currency column?
	 */
	public boolean currency;
	
	/**
	 * Is the column definitly writeable?
	 */
	public boolean definitelyWritable;

	/**
	 * Is the column nullable?
	 */
	public int nullable;
	
	/**
	 * Is this column read only?
	 */
	public boolean readOnly;
	
	/**
	 * Does this column have a searchable index?
	 */
	public int searchable;
	
	/**
	 * Is this a signed type?
	 */
	public boolean signed;
	
	/**
	 * Is this a writeable column?
	 */
	public boolean writable;
	
	/**
	 *  
	 * Constructor
	 * 
	 */
	public ProxyType() {
		// Leaves type null; it must be assigned before any delegating method, deriveType or
		// toString is called, or they throw NullPointerException.
		super("proxy");
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#deriveType(int)
	 */
	public AbstractType deriveType(int length) {
		// Replaces the wrapped type in place, so every holder of this proxy sees the new length.
		// The precision and scale fields are not updated.
		type = type.deriveType(length);
		// Returning this keeps the column metadata attached instead of exposing the bare derived
		// type.
		return this;
	}

	/**
	 * Construct a proxy from a ResultSetMetaData and a columnIndex (starting at 1)
	 * 
	 * @param meta The ResultSetMetaData from the ResultSet
	 * @param columnIndex The column index starting with 1
	 * @throws SQLException Various problems may occur
	 */
	public ProxyType(ResultSetMetaData meta, int columnIndex) throws SQLException {
		// Column indexes start at 1, as in ResultSetMetaData. Every attribute is copied once here,
		// so later metadata changes are not seen.
		super("proxy");
		columnType = meta.getColumnType(columnIndex);
		columnTypeName = meta.getColumnTypeName(columnIndex);
		// Precision and scale must be read before the switch, which passes them to the CHAR,
		// VARCHAR and NUMERIC types.
		precision = meta.getPrecision(columnIndex);
		scale = meta.getScale(columnIndex);
		autoIncrement = meta.isAutoIncrement(columnIndex);
		caseSensitive = meta.isCaseSensitive(columnIndex);
		currency = meta.isCurrency(columnIndex);
		definitelyWritable = meta.isDefinitelyWritable(columnIndex);
		// Kept as the int code from isNullable, not collapsed to a boolean.
		nullable = meta.isNullable(columnIndex);
		readOnly = meta.isReadOnly(columnIndex);
		// The boolean is stored as 3 or 0; no intermediate searchability level is ever recorded.
		searchable = meta.isSearchable(columnIndex) ? 3 : 0;
		signed = meta.isSigned(columnIndex);
		writable = meta.isWritable(columnIndex);

		// Maps the JDBC code to a storage type. CHAR, VARCHAR and NUMERIC get fresh instances
		// sized from the metadata; all others share singletons.
		switch (columnType) {
			case Types.BOOLEAN:
				type = DefaultBOOLEAN.instance;
				break;

			case Types.CHAR:
				type = new DefaultCHAR(precision);
				break;

			case Types.VARCHAR:
				type = new DefaultVARCHAR(precision);
				break;

			case Types.LONGVARCHAR:
				// LONGVARCHAR takes no precision, so the shared instance serves every such column
				// whatever size the driver reports.
				type = DefaultLONGVARCHAR.instance;
				break;

			case Types.NUMERIC:
				// Precision and scale are used as the driver reports them; no bounds check happens
				// here.
				type = new DefaultNUMERIC(precision, scale);
				break;

			case Types.TINYINT:
				type = DefaultTINYINT.instance;
				break;

			case Types.SMALLINT:
				type = DefaultSMALLINT.instance;
				break;

			case Types.INTEGER:
				type = DefaultINTEGER.instance;
				break;

			case Types.BIGINT:
				type = DefaultBIGINT.instance;
				break;

			case Types.DOUBLE:
				type = DefaultDOUBLE.instance;
				break;

			case Types.DATE:
				type = DefaultDATE.instance;
				break;

			case Types.TIME:
				type = DefaultTIME.instance;
				break;

			case Types.TIMESTAMP:
				type = DefaultTIMESTAMP.instance;
				break;

			// Any other code, such as DECIMAL, FLOAT, REAL, BLOB or BIT, aborts construction with
			// SQLException.
			default:
				throw new SQLException("cannot handle type");
		}
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getPrecision()
	 */
	public int getPrecision() {
		// Returns the precision read from metadata, which stays unchanged after deriveType
		// replaces the wrapped type.
		return precision;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getScale()
	 */
	public int getScale() {
		// Metadata scale; zero after the no-arg constructor.
		return scale;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getNullable()
	 */
	public int getNullable() {
		// The isNullable code from ResultSetMetaData, passed through unchanged.
		return nullable;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getCaseSensitive()
	 */
	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getSearchable()
	 */
	public int getSearchable() {
		// Either 3 or 0 when built from metadata; 0 after the no-arg constructor.
		return searchable;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getUnsigned()
	 */
	public boolean getUnsigned() {
		// Inverts signed, so a default-constructed proxy reports unsigned as true.
		return !signed;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getCurrency()
	 */
	public boolean getCurrency() {
		return currency;
	}

	/**
	 * @see org.quadevex.jxutil.jdbc.driver.ColumnType#getAutoInc()
	 */
	public boolean getAutoInc() {
		return autoIncrement;
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getJDBCType()
	 */
	public int getJDBCType(){
		// Reports the wrapped type's code, not the columnType read from metadata.
		return type.getJDBCType();
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getJavaClass()
	 */
	public Class getJavaClass() {
		// These type descriptors, through getNumRadix, all come from the wrapped type; the vendor
		// fields above never affect them.
		return type.getJavaClass();
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getJavaType()
	 */
	public Class getJavaType() {
		return type.getJavaType();
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getLiteralPrefix()
	 */
	public String getLiteralPrefix() {
		return type.getLiteralPrefix();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getLiteralSuffix()
	 */
	public String getLiteralSuffix() {
		return type.getLiteralSuffix();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getCreateParams()
	 */
	public String getCreateParams() {
		return type.getCreateParams();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getLocalName()
	 */
	public String getLocalName() {
		return type.getLocalName();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getMinScale()
	 */
	public short getMinScale() {
		return type.getMinScale();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getMaxScale()
	 */
	public short getMaxScale() {
		return type.getMaxScale();
	}
	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getNumRadix()
	 */
	public int getNumRadix() {
		return type.getNumRadix();
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getLiteral(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public String getLiteral(Object obj, ConversionContext context) throws SQLException {
		// Literal rendering is delegated, so a LONGVARCHAR proxy yields backslash-escaped quoted
		// text, and NULL for a null cell.
		return type.getLiteral(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#toString()
	 */
	public String toString() {
		// Throws NullPointerException while type is unset.
		return "ProxyType for " + type.toString();
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getByte(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public byte getByte(Object obj, ConversionContext context) throws SQLException {
		// Reads from here on are forwarded unchanged; the wrapped type owns the cell layout and
		// sets the context's null flag.
		return type.getByte(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getShort(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public short getShort(Object obj, ConversionContext context) throws SQLException {
		return type.getShort(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getInt(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public int getInt(Object obj, ConversionContext context) throws SQLException {
		return type.getInt(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getLong(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public long getLong(Object obj, ConversionContext context) throws SQLException {
		return type.getLong(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getFloat(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public float getFloat(Object obj, ConversionContext context) throws SQLException {
		return type.getFloat(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getDouble(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public double getDouble(Object obj, ConversionContext context) throws SQLException {
		return type.getDouble(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getBigDecimal(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public BigDecimal getBigDecimal(Object obj, ConversionContext context) throws SQLException {
		// For a NUMERIC proxy a NULL cell returns null here, while getInt on an INTEGER proxy
		// returns 0 and relies on the null flag.
		return type.getBigDecimal(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getBoolean(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public boolean getBoolean(Object obj, ConversionContext context) throws SQLException {
		return type.getBoolean(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getDate(java.lang.Object, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Date getDate(Object obj, Calendar cal, ConversionContext context) throws SQLException {
		// The Calendar is forwarded as is; DefaultTIME and DefaultTIMESTAMP ignore it, so those
		// columns get no zone adjustment.
		return type.getDate(obj, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getTime(java.lang.Object, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Time getTime(Object obj, Calendar cal, ConversionContext context) throws SQLException {
		return type.getTime(obj, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getTimestamp(java.lang.Object, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Timestamp getTimestamp(Object obj, Calendar cal, ConversionContext context) throws SQLException {
		return type.getTimestamp(obj, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getString(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public String getString(Object obj, ConversionContext context) throws SQLException {
		return type.getString(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getURL(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public URL getURL(Object obj, ConversionContext context) throws SQLException {
		return type.getURL(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getBytes(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public byte[] getBytes(Object obj, ConversionContext context) throws SQLException {
		return type.getBytes(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getAsciiStream(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public InputStream getAsciiStream(Object obj, ConversionContext context) throws SQLException {
		return type.getAsciiStream(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getBinaryStream(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public InputStream getBinaryStream(Object obj, ConversionContext context) throws SQLException {
		return type.getBinaryStream(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getCharacterStream(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Reader getCharacterStream(Object obj, ConversionContext context) throws SQLException {
		return type.getCharacterStream(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getObject(java.lang.Object, java.util.Map, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Object getObject(Object obj, Map map, ConversionContext context) throws SQLException {
		// The type map is passed through; this class does no mapping of its own.
		return type.getObject(obj, map, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getArray(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Array getArray(Object obj, ConversionContext context) throws SQLException {
		return type.getArray(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getBlob(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Blob getBlob(Object obj, ConversionContext context) throws SQLException {
		return type.getBlob(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getClob(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Clob getClob(Object obj, ConversionContext context) throws SQLException {
		return type.getClob(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#getRef(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public Ref getRef(Object obj, ConversionContext context) throws SQLException {
		return type.getRef(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setNull(java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setNull(Object obj, ConversionContext context) throws SQLException {
		// Writes are forwarded without consulting readOnly, writable or nullable; the wrapped type
		// decides what is accepted.
		type.setNull(obj, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setNull(java.lang.Object, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setNull(Object obj, int sqlType, ConversionContext context) throws SQLException {
		// sqlType is forwarded; it is not compared with columnType here.
		type.setNull(obj, sqlType, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setNull(java.lang.Object, int, java.lang.String, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setNull(Object obj, int sqlType, String typeName, ConversionContext context) throws SQLException {
		// typeName is not compared with columnTypeName here.
		type.setNull(obj, sqlType, typeName, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setByte(java.lang.Object, byte, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setByte(Object obj, byte value, ConversionContext context) throws SQLException {
		type.setByte(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setShort(java.lang.Object, short, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setShort(Object obj, short value, ConversionContext context) throws SQLException {
		type.setShort(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setInt(java.lang.Object, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setInt(Object obj, int value, ConversionContext context) throws SQLException {
		type.setInt(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setLong(java.lang.Object, long, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setLong(Object obj, long value, ConversionContext context) throws SQLException {
		type.setLong(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setFloat(java.lang.Object, float, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setFloat(Object obj, float value, ConversionContext context) throws SQLException {
		type.setFloat(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setDouble(java.lang.Object, double, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setDouble(Object obj, double value, ConversionContext context) throws SQLException {
		type.setDouble(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setBigDecimal(java.lang.Object, java.math.BigDecimal, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setBigDecimal(Object obj, BigDecimal value, ConversionContext context) throws SQLException {
		type.setBigDecimal(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setBoolean(java.lang.Object, boolean, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setBoolean(Object obj, boolean value, ConversionContext context) throws SQLException {
		type.setBoolean(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setString(java.lang.Object, java.lang.String, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setString(Object obj, String value, ConversionContext context) throws SQLException {
		type.setString(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setDate(java.lang.Object, java.sql.Date, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setDate(Object obj, Date value, Calendar cal, ConversionContext context) throws SQLException {
		type.setDate(obj, value, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setTime(java.lang.Object, java.sql.Time, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setTime(Object obj, Time value, Calendar cal, ConversionContext context) throws SQLException {
		// Same calendar handling as the getters: TIME and TIMESTAMP storage drop the Calendar.
		type.setTime(obj, value, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setTimestamp(java.lang.Object, java.sql.Timestamp, java.util.Calendar, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setTimestamp(Object obj, Timestamp value, Calendar cal, ConversionContext context) throws SQLException {
		// A null Timestamp clears a TIMESTAMP cell, the same result as setNull.
		type.setTimestamp(obj, value, cal, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setBytes(java.lang.Object, byte[], org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setBytes(Object obj, byte[] value, ConversionContext context) throws SQLException {
		type.setBytes(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setAsciiStream(java.lang.Object, java.io.InputStream, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setAsciiStream(Object obj, InputStream value, int length, ConversionContext context) throws SQLException {
		// The length argument passes through untouched; whether the stream is read or bounded is
		// up to the wrapped type.
		type.setAsciiStream(obj, value, length, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setBinaryStream(java.lang.Object, java.io.InputStream, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setBinaryStream(Object obj, InputStream value, int length, ConversionContext context) throws SQLException {
		type.setBinaryStream(obj, value, length, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setCharacterStream(java.lang.Object, java.io.Reader, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setCharacterStream(Object obj, Reader value, int length, ConversionContext context) throws SQLException {
		type.setCharacterStream(obj, value, length, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setArray(java.lang.Object, java.sql.Array, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setArray(Object obj, Array value, ConversionContext context) throws SQLException {
		type.setArray(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setBlob(java.lang.Object, java.sql.Blob, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setBlob(Object obj, Blob value, ConversionContext context) throws SQLException {
		type.setBlob(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setClob(java.lang.Object, java.sql.Clob, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setClob(Object obj, Clob value, ConversionContext context) throws SQLException {
		type.setClob(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setRef(java.lang.Object, java.sql.Ref, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setRef(Object obj, Ref value, ConversionContext context) throws SQLException {
		type.setRef(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setStruct(java.lang.Object, java.sql.Struct, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setStruct(Object obj, Struct value, ConversionContext context) throws SQLException {
		type.setStruct(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setURL(java.lang.Object, java.net.URL, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setURL(Object obj, URL value, ConversionContext context) throws SQLException {
		type.setURL(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setObject(java.lang.Object, java.lang.Object, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setObject(Object obj, Object value, ConversionContext context) throws SQLException {
		type.setObject(obj, value, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setObject(java.lang.Object, java.lang.Object, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setObject(Object obj, Object value, int targetSqlType, ConversionContext context) throws SQLException {
		// targetSqlType is not checked against columnType before forwarding.
		type.setObject(obj, value, targetSqlType, context);
	}

	/**
	 * @see org.quadevex.jxutil.sql.type.AbstractType#setObject(java.lang.Object, java.lang.Object, int, int, org.quadevex.jxutil.sql.type.ConversionContext)
	 */
	public void setObject(Object obj, Object value, int targetSqlType, int scale, ConversionContext context) throws SQLException {
		// The scale argument belongs to this call and is separate from this proxy's scale field.
		type.setObject(obj, value, targetSqlType, scale, context);
	}

}
