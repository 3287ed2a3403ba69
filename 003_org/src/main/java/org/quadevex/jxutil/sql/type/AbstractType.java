package org.quadevex.jxutil.sql.type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DataTruncation;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import org.quadevex.jxutil.io.IOUtil;
import org.quadevex.jxutil.sql.AbstractExceptions;
import org.quadevex.jxutil.sql.SQLUtil;

/**
 * Contains the abstract implementation of the database type. <p>
 *
 */
public abstract class AbstractType {

    /**
     * Both constants are built from doubles and end up with scale 0, so equals() matches
     * BigDecimal values 0 and 1 but not 0.0 or 1.00. Use compareTo for value tests.
     */
    protected final static BigDecimal BD_ZERO = new BigDecimal(0.0);

    protected final static BigDecimal BD_ONE = new BigDecimal(1.0);

    /** The name of this type. */
    protected final String name;

    /**
     * Must only be set by a sub-class constructor.
     *
     * @param name
     */
    protected AbstractType(final String name) {
        // Subclass singletons pass their own class name here. It is reported by getName, toString
        // and every noConversion message.
        this.name = name;
    }

    /**
     * Allow the type to derive a specializes version of this type. <p>
     * <p>
     * The default implementation simply returns the receiver.
     *
     * @param length
     *            the length used to specialize the version.
     */
    public AbstractType deriveType(final int length) {
        // Types with a length, such as CHAR, may return a new instance sized for the column.
        // Callers must use the returned type and not assume it is the receiver.
        return this;
    }

    /**
     * Return the name of this type.
     */
    public final String getName() {
        return name;
    }

    /**
     * Return the JDBC type of the receiver. The number of a declartion in the
     * 'Types' class.
     */
    public abstract int getJDBCType();

    /**
     * @return the generic object class for this type.
     */
    public Class getJavaClass() {
        try {
            // Any JDBC code returned by getJDBCType must be known to SQLUtil. An unknown code
            // surfaces as an InternalError, not as an SQLException.
            return SQLUtil.getOClassFromType(getJDBCType());
        } catch (SQLException e) {
            throw new InternalError();
        }
    }

    /**
     * @return the specific class for this type.
     */
    public Class getJavaType() {
        final int sqlType = getJDBCType();
        try {
            // Types.OTHER has no specific class in SQLUtil, so it maps to java.lang.Object. That
            // Class is loaded once and kept in the shared static field.
            if (Types.OTHER == sqlType) {
                if (objectClass == null) {
                    final Class oc = loadClass("java.lang.Object");
                    objectClass = oc;
                    return oc;
                } else
                    return objectClass;
            }
            return SQLUtil.getClassFromType(sqlType);
        } catch (final SQLException x) {
            // Reaching this means getJDBCType returned a code SQLUtil cannot map. The code is
            // appended to the message.
            throw new InternalError("no java class for jdbc type"
                    + sqlType);
        }
    }

    /**
     * The getters from here to getNumRadix give the default type description. The defaults are
     * precision and scale 0, no literal prefix, suffix, create params or local name, nullable,
     * searchable, signed, not currency, not auto-increment, and radix 10. Subclasses override only
     * what differs.
     */
    public int getPrecision() {
        return 0;
    }

    public int getScale() {
        return 0;
    }

    public String getLiteralPrefix() {
        return null;
    }

    public String getLiteralSuffix() {
        return null;
    }

    public String getCreateParams() {
        return null;
    }

    public int getNullable() {
        return DatabaseMetaData.typeNullable;
    }

    public boolean getCaseSensitive() {
        return false;
    }

    public int getSearchable() {
        return DatabaseMetaData.typeSearchable;
    }

    public boolean getUnsigned() {
        return false;
    }

    public boolean getCurrency() {
        return false;
    }

    public boolean getAutoInc() {
        return false;
    }

    public String getLocalName() {
        return null;
    }

    public short getMinScale() {
        return 0;
    }

    public short getMaxScale() {
        return 0;
    }

    public int getNumRadix() {
        return 10;
    }

    /**
     * Fetch the literal for the value.
     */
    public String getLiteral(Object container, ConversionContext ctx)
            throws SQLException {
        // This relies on getString. A type without a string conversion makes getLiteral throw the
        // same noConversion error.
        final String value = getString(container, ctx);
        if (null == value) {
            // A null value becomes the bare keyword NULL, and the prefix and suffix are not
            // applied to it.
            return "NULL";
        }
        // The value is wrapped as prefix + value + suffix, and null parts are skipped. For
        // example, prefix "'", value abc and suffix "'" give 'abc'. With the default null prefix
        // and suffix the raw string comes back.
        final StringBuffer result = new StringBuffer();
        final String prefix = getLiteralPrefix();
        if (null != prefix) {
            result.append(prefix);
        }
        result.append(value);
        final String suffix = getLiteralSuffix();
        if (null != suffix) {
            result.append(suffix);
        }
        return result.toString();
    }

    /**
     * Reurn a string representation of this object.
     */
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("Type:").append(name);
        result.append(",JDBCType:").append(SQLUtil.getName(getJDBCType()));
        // getJavaClass and getJavaType both run here. A type whose JDBC code SQLUtil cannot map
        // makes toString throw InternalError.
        final String javaClass = getJavaClass().getName();
        result.append(",JClass:").append(javaClass);
        final String javaType = getJavaType().getName();
        // JType is printed only when it differs from the generic class, so most types show a
        // single class name.
        if (!javaClass.equals(javaType)) {
            result.append(",JType:").append(javaType);
        }

        result.append(",Precision").append(getPrecision());
        result.append(",Scale").append(getScale());

        String literalPrefix = getLiteralPrefix();
        // Null and empty strings are both skipped, so a subclass may return either one to mean
        // "none".
        if ((null != literalPrefix) && (literalPrefix.length() > 0)) {
            result.append(",LitPrefix").append(literalPrefix);
        }

        String literalSuffix = getLiteralSuffix();
        if ((null != literalSuffix) && (literalSuffix.length() > 0)) {
            result.append(",LitSuffix").append(literalSuffix);
        }

        String createParams = getCreateParams();
        if ((null != createParams) && (createParams.length() > 0)) {
            result.append(",CreateParams").append(createParams);
        }

        result.append(",Nullable").append(getNullable());

        if (getCaseSensitive()) {
            result.append(",CaseSens");
        }

        result.append(",Search").append(getSearchable());

        if (getUnsigned()) {
            result.append(",Unsigned");
        }

        if (getCurrency()) {
            result.append(",Currency");
        }

        if (getAutoInc()) {
            result.append(",AutoInc");
        }

        String localName = getLocalName();
        if ((null != localName) && (localName.length() > 0)) {
            result.append(",LocalName").append(localName);
        }

        result.append(",MinScale").append(getMinScale());
        result.append(",MaxScale").append(getMaxScale());
        result.append(",NumRadix").append(getNumRadix());

        return result.toString();
    }

    /**
     * Builds the truncation warning for a read.
     *
     * @param ctx
     *            the context for the conversion.
     * @param value
     *            the value that was read.
     * @param maxLength
     *            the maximum number of characters we can read.
     */
    protected final DataTruncation dataTruncationRead(
            final ConversionContext ctx, final Object value,
            final Object maxLength) {
        // The data size is the character count of the value's text form. For example, a value of
        // 12345 gives 5.
        int sizeOfData = value.toString().length();
        int maxSize = maxLength.toString().length();
        // The context index is 0-based and DataTruncation wants a 1-based column. Index 0 is
        // reported as 1.
        return new DataTruncation(ctx.getIndex() + 1, true, // parameter
                true, // read
                maxSize, sizeOfData);
    }

    /**
     * Builds the truncation warning for a write.
     *
     * @param ctx
     *            the context for the conversion.
     * @param value
     *            the value that was written.
     * @param maxLength
     *            the maximum number of characters we can write.
     */
    protected final DataTruncation dataTruncationWrite(
            final ConversionContext ctx, final Object value,
            final Object maxLength) {
        int sizeOfData = value.toString().length();
        int maxSize = maxLength.toString().length();
        // This is the same as the read warning, except that the read flag is false.
        return new DataTruncation(ctx.getIndex() + 1, true, // parameter
                false, // write
                maxSize, sizeOfData);
    }

    /**
     * Called when we are use inform the user of no conversion service between
     * this type and the desired type.
     *
     * @param methodName
     *            the name of the method (for example: getInt).
     */
    protected final SQLException noConversion(final String methodName)
            throws SQLException {
        // This returns the exception and does not throw it, so callers write "throw
        // noConversion(...)". That keeps the compiler aware that the method ends there.
        return AbstractExceptions.noConversion(methodName, name,
                getJDBCType());
    }

    /**
     * Called when we are use inform the user of no conversion service between
     * this type and the desired type.
     *
     * @param methodName
     *            the name of the method (for example: getInt).
     * @param value
     *            the value that the user supplied.
     */
    protected final SQLException noConversion(final String methodName,
            final Object value) throws SQLException {
        final String oClass = null == value ? "<none>" : value.getClass()
                .getName();
        final String valueText = null == value ? "<null>" : value.toString();
        return AbstractExceptions.noConversion(methodName, name,
                getJDBCType(), oClass, valueText);
    }

    /**
     * Called when we are use inform the user of no conversion service between
     * this type and the desired type.
     *
     * @param methodName
     *            the name of the method (for example: getInt).
     * @param clazz
     *            the class of the value that the user supplied.
     * @param value
     *            the value that the user supplied.
     */
    protected final SQLException noConversion(final String methodName,
            final Class clazz, final Object value) throws SQLException {
        final String className = clazz.getName();
        // The class comes from the caller, so a null primitive wrapper value can still be reported
        // with its intended type.
        final String valueText = null == value ? "<null>" : value.toString();
        return AbstractExceptions.noConversion(methodName, name,
                getJDBCType(), className, valueText);
    }

    // ------------------------------------------------------------------------
    // The Mechanical conversions.
    // ------------------------------------------------------------------------

    /**
     * Get 'byte' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public byte getByte(final Object container, final ConversionContext ctx)
            throws SQLException {
        // Every conversion in this section fails by default. A concrete type overrides only the
        // conversions it supports, and the rest keep reporting noConversion with this type's name
        // and JDBC code.
        throw noConversion("getByte");
    }

    /**
     * Get 'short' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public short getShort(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getShort");
    }

    /**
     * Get 'int' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public int getInt(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getInt");
    }

    /**
     * Get 'long' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public long getLong(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getLong");
    }

    /**
     * Get 'float' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public float getFloat(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getFloat");
    }

    /**
     * Get 'double' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return zero as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public double getDouble(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getDouble");
    }

    /**
     * Get 'BigDecimal' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public BigDecimal getBigDecimal(final Object container,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getBigDecimal");
    }

    /**
     * Get 'boolean' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If the value stored in the containter is null, then this method should
     * return false as a default.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public boolean getBoolean(final Object container,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getBoolean");
    }

    /**
     * Get 'date' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final Date getDate(final Object container,
            final ConversionContext ctx) throws SQLException {
        // This uses a fresh Calendar in the default time zone and locale. Subclasses override the
        // Calendar overload, which is why this one is final.
        return getDate(container, Calendar.getInstance(), ctx);
    }

    /**
     * Get 'date' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param cal
     *            the calendar to use for conversions.
     * @param ctx
     *            the context for the operation.
     */
    public Date getDate(final Object container, final Calendar cal,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getDate");
    }

    /**
     * Get 'time' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     */
    public final Time getTime(final Object container,
            final ConversionContext ctx) throws SQLException {
        // Like getDate, this delegates with a default-zone Calendar, and only the Calendar
        // overload is meant to be overridden.
        return getTime(container, Calendar.getInstance(), ctx);
    }

    /**
     * Get 'time' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param cal
     *            the calendar to use for conversions.
     * @param ctx
     *            the context for the operation.
     */
    public Time getTime(final Object container, final Calendar cal,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getTime");
    }

    /**
     * Get 'timestamp' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final Timestamp getTimestamp(final Object container,
            final ConversionContext ctx) throws SQLException {
        // Like getDate, this delegates with a default-zone Calendar, and only the Calendar
        // overload is meant to be overridden.
        return getTimestamp(container, Calendar.getInstance(), ctx);
    }

    /**
     * Get 'timestamp' from the value stored in the container at position
     * 'index'. <p>
     * <p>
     * <p>
     * If a null value is stored in the container, then this should return null.
     *
     * @param container
     *            the value to convert.
     * @param cal
     *            the calendar to use for conversions.
     * @param ctx
     *            the context for the operation.
     */
    public Timestamp getTimestamp(final Object container, final Calendar cal,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getTimestamp");
    }

    /**
     * Get a string representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public String getString(final Object container,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getString");
    }

    /**
     * Get a url of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public URL getURL(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getURL");
    }

    /**
     * Get the value as a byte array.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public byte[] getBytes(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getBytes");
    }

    /**
     * Get the value as an ascii stream.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public InputStream getAsciiStream(final Object container,
            final ConversionContext ctx) throws SQLException {
        // This is built on getString, so a subclass that supports getString gets the ASCII stream
        // for free.
        final String data = getString(container, ctx);
        if (null == data) {
            return null;
        }
        try {
            // Characters outside ASCII are replaced by '?' in the encoded bytes, so the stream can
            // hold fewer distinct characters than the string.
            return new ByteArrayInputStream(data.getBytes("ASCII"));
        } catch (final UnsupportedEncodingException x) {
            // ASCII is a charset every Java platform must provide, so this branch is not expected
            // to run.
            throw new InternalError("ASCII must be supported");
        }
    }

    /**
     * Get the value as a binary stream.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public InputStream getBinaryStream(final Object container,
            final ConversionContext ctx) throws SQLException {
        // This is built on getBytes, so a null value gives a null stream and not an empty one.
        final byte[] data = getBytes(container, ctx);
        return null == data ? null : new ByteArrayInputStream(data);
    }

    /**
     * Get the value as a character stream.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public Reader getCharacterStream(final Object container,
            final ConversionContext ctx) throws SQLException {
        // This is built on getString, so a null value gives a null reader.
        final String data = getString(container, ctx);
        return null == data ? null : new StringReader(data);
    }

    /**
     * Get an object representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final Object getObject(final Object container,
            final ConversionContext ctx) throws SQLException {
        // This supplies the context's type map, so subclasses override only the three-argument
        // form.
        return getObject(container, ctx.typeMap, ctx);
    }

    /**
     * Get an object representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param map
     *            the conversion map.
     * @param ctx
     *            the context for the operation.
     */
    public Object getObject(final Object container, final Map map,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("getObject");
    }

    /**
     * Get the value as an array.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public Array getArray(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getArray");
    }

    /**
     * Get 'blob' representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public Blob getBlob(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getBlob");
    }

    /**
     * Get 'clob' representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public Clob getClob(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getClob");
    }

    /**
     * Get 'ref' representation of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public Ref getRef(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("getRef");
    }

    /**
     * Called to set a 'null' value in the container at a given position.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setNull(final Object container, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("setNull");
    }

    /**
     * Called to set a 'null' value in the container at a given position.
     *
     * @param container
     *            the value to convert.
     * @param sqlType
     *            the SQL type of the null value.
     * @param ctx
     *            the context for the operation.
     */
    public void setNull(final Object container, final int sqlType,
            final ConversionContext ctx) throws SQLException {
        // The SQL type is ignored. Every setNull overload ends in the two-argument form, so that
        // is the one subclasses override.
        setNull(container, ctx);
    }

    /**
     * Called to set a 'null' value in the container at a given position.
     *
     * @param container
     *            the value to convert.
     * @param sqlType
     *            the SQL type of the null value.
     * @param param
     *            the parameter.
     * @param ctx
     *            the context for the operation.
     */
    public void setNull(final Object container, final int sqlType,
            final String param, final ConversionContext ctx)
            throws SQLException {
        // The SQL type and parameter name are ignored, as in the three-argument form.
        setNull(container, ctx);
    }

    /**
     * Called to set 'byte' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setByte(final Object container, final byte x,
            final ConversionContext ctx) throws SQLException {
        // The primitive is boxed only so the error message can show the value.
        throw noConversion("setByte", byte.class, new Byte(x));
    }

    /**
     * Called to set 'short' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setShort(final Object container, final short x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setShort", short.class, new Short(x));
    }

    /**
     * Called to set 'int' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setInt(final Object container, final int x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setInt", int.class, new Integer(x));
    }

    /**
     * Called to set 'long' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setLong(final Object container, final long x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setLong", long.class, new Long(x));
    }

    /**
     * Called to set 'float' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setFloat(final Object container, final float x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setFloat", float.class, new Float(x));
    }

    /**
     * Called to set 'double' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setDouble(final Object container, final double x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setDouble", double.class, new Double(x));
    }

    /**
     * Called to set 'bigDecimal' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setBigDecimal(final Object container, final BigDecimal x,
            final ConversionContext ctx) throws SQLException {
        // The BigDecimal class is loaded on first failure and cached in a static field. The same
        // pattern is used by the other object-valued setters below.
        throw noConversion("setBigDecimal",
                bigDecimalClass == null ? (bigDecimalClass =
                        loadClass("java.math.BigDecimal"))
                        : bigDecimalClass, x);
    }

    /**
     * Called to set 'boolean' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setBoolean(final Object container, final boolean x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setBoolean", boolean.class, x ? Boolean.TRUE
                : Boolean.FALSE);
    }

    /**
     * Called to set 'string' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setString(final Object container, final String x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setString",
                stringClass == null ? (stringClass =
                        loadClass("java.lang.String"))
                        : stringClass, x);
    }

    /**
     * Called to set 'date' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final void setDate(final Object container, final Date x,
            final ConversionContext ctx) throws SQLException {
        // This delegates with a fresh default-zone Calendar. Only the Calendar overload is
        // overridden.
        setDate(container, x, Calendar.getInstance(), ctx);
    }

    /**
     * Called to set 'date' into this container.
     *
     * @param container
     *            the value to convert.
     * @param x
     *            the value to write.
     * @param cal
     *            the calendar to use.
     * @param ctx
     *            the context for the operation.
     */
    public void setDate(final Object container, final Date x,
            final Calendar cal, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("setDate",
                sqlDateClass == null ? (sqlDateClass =
                        loadClass("java.sql.Date")) : sqlDateClass,
                x);
    }

    /**
     * Called to set 'time' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final void setTime(final Object container, final Time x,
            final ConversionContext ctx) throws SQLException {
        // This delegates with a fresh default-zone Calendar. Only the Calendar overload is
        // overridden.
        setTime(container, x, Calendar.getInstance(), ctx);
    }

    /**
     * Called to set 'time' into this container.
     *
     * @param container
     *            the value to convert.
     * @param x
     *            the value to write.
     * @param cal
     *            the calendar to use.
     * @param ctx
     *            the context for the operation.
     */
    public void setTime(final Object container, final Time x,
            final Calendar cal, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("setTime",
                sqlTimeClass == null ? (sqlTimeClass =
                        loadClass("java.sql.Time")) : sqlTimeClass,
                x);
    }

    /**
     * Called to set 'timestamp' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public final void setTimestamp(final Object container,
            final Timestamp x, final ConversionContext ctx)
            throws SQLException {
        // This delegates with a fresh default-zone Calendar. Only the Calendar overload is
        // overridden.
        setTimestamp(container, x, Calendar.getInstance(), ctx);
    }

    /**
     * Called to set 'timestamp' into this container.
     *
     * @param container
     *            the value to convert.
     * @param x
     *            the value to write.
     * @param cal
     *            the calendar to use.
     * @param ctx
     *            the context for the operation.
     */
    public void setTimestamp(final Object container, final Timestamp x,
            final Calendar cal, final ConversionContext ctx)
            throws SQLException {
        throw noConversion("setTimestamp",
                sqlTimestampClass == null ? (sqlTimestampClass =
                        loadClass("java.sql.Timestamp")) : sqlTimestampClass,
                x);
    }

    /**
     * Called to set 'byte array' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setBytes(final Object container, final byte[] x,
            final ConversionContext ctx) throws SQLException {
        // "[B" is the binary name of byte[]. The bytes are turned into text with the platform
        // default charset, only for the message.
        throw noConversion("setBytes",
                byteArrayClass == null ? (byteArrayClass =
                        loadClass("[B")) : byteArrayClass,
                new String(x));
    }

    /**
     * Called to set 'ascii stream' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setAsciiStream(final Object container, final InputStream x,
            final int length, final ConversionContext ctx)
            throws SQLException {
        // A null stream is stored as SQL NULL, and length is not looked at.
        if (null == x) {
            setNull(container, ctx);
        } else {
            try {
                // The buffer is sized by length, so length must be the number of bytes to take
                // from the stream. The bytes are decoded as ASCII and stored through setString.
                final byte[] buf = new byte[length];
                IOUtil.readFully(x, buf);
                setString(container, new String(buf, "ASCII"), ctx);
            } catch (final UnsupportedEncodingException xx) {
                throw new InternalError("ASCII must be supported");
            } catch (final IOException xx) {
                throw AbstractExceptions.wrap(xx);
            }
        }
    }

    /**
     * Called to set 'binary stream' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setBinaryStream(final Object container, final InputStream x,
            final int length, final ConversionContext ctx)
            throws SQLException {
        if (null == x) {
            setNull(container, ctx);
        } else {
            try {
                // Exactly length bytes are collected and passed on through setBytes, so a type
                // without setBytes reports noConversion for setBytes.
                final byte[] buf = new byte[length];
                IOUtil.readFully(x, buf);
                setBytes(container, buf, ctx);
            } catch (final IOException xx) {
                throw AbstractExceptions.wrap(xx);
            }
        }
    }

    /**
     * Called to set 'character stream' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setCharacterStream(final Object container, final Reader x,
            final int length, final ConversionContext ctx)
            throws SQLException {
        if (null == x) {
            setNull(container, ctx);
        } else {
            try {
                // Length counts chars, not bytes. The text is stored through setString.
                final char[] buf = new char[length];
                IOUtil.readFully(x, buf);
                setString(container, new String(buf), ctx);
            } catch (final IOException xx) {
                throw AbstractExceptions.wrap(xx);
            }
        }
    }

    /**
     * Called to set 'array' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setArray(final Object container, final Array x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setArray", x);
    }

    /**
     * Called to set 'blob' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setBlob(final Object container, final Blob x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setBlob", x);
    }

    /**
     * Called to set 'clob' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setClob(final Object container, final Clob x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setClob", x);
    }

    /**
     * Called to set 'ref' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setRef(final Object container, final Ref x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setRef", x);
    }

    /**
     * Called to set 'struct' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setStruct(final Object container, final Struct x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setStruct", x);
    }

    /**
     * Called to set 'url' into this container.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setURL(final Object container, final URL x,
            final ConversionContext ctx) throws SQLException {
        throw noConversion("setURL", x);
    }

    /**
     * Called to set 'object' into this container, dispatching on the runtime
     * class of the value.
     *
     * @param container
     *            the value to convert.
     * @param ctx
     *            the context for the operation.
     */
    public void setObject(final Object container, final Object x,
            final ConversionContext ctx) throws SQLException {
        // Dispatch runs on the runtime class. A type accepts an object only if it overrides the
        // matching typed setter. For example, an Integer goes to setInt even when the column is
        // BIGINT.
        if (null == x) {
            setNull(container, ctx);
        } else if (x instanceof Byte) {
            setByte(container, ((Byte) x).byteValue(), ctx);
        } else if (x instanceof byte[]) {
            setBytes(container, (byte[]) x, ctx);
        } else if (x instanceof Short) {
            setShort(container, ((Short) x).shortValue(), ctx);
        } else if (x instanceof Integer) {
            setInt(container, ((Integer) x).intValue(), ctx);
        } else if (x instanceof Long) {
            setLong(container, ((Long) x).longValue(), ctx);
        } else if (x instanceof Float) {
            setFloat(container, ((Float) x).floatValue(), ctx);
        } else if (x instanceof Double) {
            setDouble(container, ((Double) x).doubleValue(), ctx);
        } else if (x instanceof BigDecimal) {
            setBigDecimal(container, (BigDecimal) x, ctx);
        } else if (x instanceof Boolean) {
            setBoolean(container, ((Boolean) x).booleanValue(), ctx);
        } else if (x instanceof String) {
            setString(container, (String) x, ctx);
        } else if (x instanceof Date) {
            setDate(container, (Date) x, ctx);
        } else if (x instanceof Time) {
            setTime(container, (Time) x, ctx);
        } else if (x instanceof Timestamp) {
            setTimestamp(container, (Timestamp) x, ctx);
        } else if (x instanceof Array) {
            setArray(container, (Array) x, ctx);
        } else if (x instanceof Blob) {
            setBlob(container, (Blob) x, ctx);
        } else if (x instanceof Clob) {
            setClob(container, (Clob) x, ctx);
        } else if (x instanceof Ref) {
            setRef(container, (Ref) x, ctx);
        } else if (x instanceof Struct) {
            setStruct(container, (Struct) x, ctx);
        } else if (x instanceof URL) {
            setURL(container, (URL) x, ctx);
        } else {
            // Anything not listed, such as Character or java.util.Date, is rejected here with its
            // class and text.
            throw noConversion("setObject", x);
        }
    }

    /**
     * Called to set 'object' into this container; the target type is ignored.
     *
     * @param container
     *            the value to convert.
     * @param targetSqlType
     *            the SQL type for the object.
     * @param ctx
     *            the context for the operation.
     */
    public void setObject(final Object container, final Object x,
            final int targetSqlType, final ConversionContext ctx)
            throws SQLException {
        // The target SQL type is ignored, and dispatch depends only on the runtime class of x.
        setObject(container, x, ctx);
    }

    /**
     * Called to set 'object' into this container; the target type and scale
     * are ignored.
     *
     * @param container
     *            the value to convert.
     * @param targetSqlType
     *            the SQL type for the object.
     * @param scale
     *            the scale value.
     * @param ctx
     *            the context for the operation.
     */
    public void setObject(final Object container, final Object x,
            final int targetSqlType, final int scale,
            final ConversionContext ctx) throws SQLException {
        // The target SQL type and scale are both ignored, so a BigDecimal keeps its own scale.
        setObject(container, x, ctx);
    }

    /**
     * Helper for loading a class.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException x) {
            // The checked exception is turned into an Error, so the caching expressions in the
            // setters need no try block.
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    // Classes loaded lazily on first use.
    static Class objectClass = null;

    /**
     * These caches share one static copy across all types and are filled on first use without
     * locking. Two threads may both load a class, but Class.forName returns the same Class object
     * from the same loader.
     */
    static Class bigDecimalClass = null;

    static Class stringClass = null;

    static Class sqlDateClass = null;

    static Class sqlTimeClass = null;

    static Class sqlTimestampClass = null;

    static Class byteArrayClass = null;
}
