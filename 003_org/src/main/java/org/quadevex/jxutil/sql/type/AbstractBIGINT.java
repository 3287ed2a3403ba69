/*
 * Base mapping for BIGINT columns in which every conversion passes through a long handled by the
 * subclass's getLong and setLong. Narrowing getters keep the low bits and add a truncation warning
 * to the ConversionContext, while setters given fractional or out-of-range values throw. The
 * decimal, string and object getters read context.wasNull after getLong, so they depend on getLong
 * setting it for a NULL value.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.AbstractExceptions;

public abstract class AbstractBIGINT extends AbstractType {
	
	protected AbstractBIGINT (String name) {
		super (name);
	}

	public final int getJDBCType() {
		return Types.BIGINT;
	}

	/// java
	
	static Class longClass;

	/**
	 * The Class for Long is looked up by name once and cached in a static field.
	 */
	public final Class getJavaClass() {
		return longClass == null ? (longClass = classForName ("java.lang.Long"))
			: longClass;
	}

    public final Class getJavaType() {
        return Long.TYPE;
    }

    /// getters
	
	final public byte getByte (Object obj, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		// The cast keeps the low 8 bits, so 300 becomes 44; the mismatch adds a warning but the
		// truncated value is still returned.
		byte byteVal = (byte)longVal;
		if (byteVal != longVal) {
			context.addWarning (
				dataTruncationRead (
					context,
					new Byte (byteVal),
					new Long (longVal)
					)
				);
		}
		return byteVal;
	}

	final public short getShort (Object obj, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		short shortVal = (short)longVal;
		if (shortVal != longVal) {
			context.addWarning (
				dataTruncationRead (
					context,
					new Short (shortVal),
					new Long (longVal)
					)
				);
		}
		return shortVal;
	}

	final public int getInt (Object obj, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		int intVal = (int)longVal;
		if (intVal != longVal) {
			context.addWarning (
				dataTruncationRead (
					context,
					new Integer (intVal),
					new Long (longVal)
					)
				);
		}
		return intVal;
	}

	public abstract long getLong (Object obj, ConversionContext context)
		throws SQLException;

	final public float getFloat (Object obj, ConversionContext context)
		throws SQLException {

		// The long widens to float with no warning, even where float cannot hold it exactly.
		return getLong (obj, context);
	}

	final public double getDouble (Object obj, ConversionContext context)
		throws SQLException {

		return getLong (obj, context);
	}
	
	final public BigDecimal getBigDecimal (Object obj, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		// BigDecimal.valueOf gives scale 0, so 42 becomes 42.
		return context.wasNull ? null : BigDecimal.valueOf (longVal);
	}

	final public boolean getBoolean (Object obj, ConversionContext context)
		throws SQLException {

		// Any non-zero value reads as true.
		return 0 != getLong (obj, context);
	}

	final public String getString (Object obj, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		return context.wasNull ? null : Long.toString (longVal);
	}

	final public Object getObject (Object obj, Map map, ConversionContext context)
		throws SQLException {

		long longVal = getLong (obj, context);
		return context.wasNull ? null : new Long (longVal);
	}

	/// setters

	final public void setByte (Object obj, byte byteVal, ConversionContext context)
		throws SQLException {

		setLong (obj, (long)byteVal, context);
	}

	final public void setShort (Object obj, short shortVal, ConversionContext context)
		throws SQLException {

		setLong (obj, (long)shortVal, context);
	}

	final public void setInt (Object obj, int intVal, ConversionContext context)
		throws SQLException {

		setLong (obj, (long)intVal, context);
	}

	public abstract void setLong (Object obj, long longVal, ConversionContext context)
		throws SQLException;

	final public void setFloat (Object obj, float floatVal, ConversionContext context)
		throws SQLException {

		// A fraction breaks the round trip, so 2.5f casts to 2 and throws while 3.0f passes;
		// values beyond the long range clamp on the cast and fail the check too.
		long longVal = (long)floatVal;
		if (floatVal != (float)longVal) {
			throw dataTruncationWrite (context, new Long (longVal), new Float (floatVal));
		}
		setLong (obj, longVal, context);
	}

	final public void setDouble (Object obj, double doubleVal, ConversionContext context)
		throws SQLException {

		long longVal = (long)doubleVal;
		if (doubleVal != (double)longVal) {
			throw dataTruncationWrite (context, new Long (longVal), new Double (doubleVal));
		}
		setLong (obj, longVal, context);
	}

	final public void setBigDecimal (Object obj, BigDecimal decVal, ConversionContext context)
		throws SQLException {

		if (null == decVal) {
			setNull (obj, context);
			return;
		}

		// longValue drops the fraction and keeps only the low 64 bits, so a fractional or
		// too-large value no longer compares equal below.
		long longVal = decVal.longValue();
		BigDecimal intDecimal = BigDecimal.valueOf (longVal);

		// compareTo ignores scale, so 5.00 is stored as 5 while 5.5 throws.
		if (0 != decVal.compareTo (intDecimal)) {
			throw dataTruncationWrite (context, new Long (longVal), decVal);
		}
		setLong (obj, longVal, context);
	}

	final public void setBoolean (Object obj, boolean boolVal, ConversionContext context)
		throws SQLException {

		setLong (obj, boolVal ? 1L : 0L, context);
	}

	final public void setString (Object obj, String strVal, ConversionContext context)
		throws SQLException {

		if (null == strVal) {
			setNull (obj, context);
			return;
		}

		try {
			// parseLong takes only an optional sign and digits, so surrounding spaces or a decimal
			// point end in a badData exception.
			long lVal = Long.parseLong (strVal);
			setLong (obj, lVal, context);
		} catch (NumberFormatException e) {
			throw AbstractExceptions.badData ("BIGINT", strVal, e);
		}
	}

	/**
	 * Turns a missing class into an error instead of a checked exception, so getJavaClass needs no
	 * throws clause.
	 */
	static Class classForName (String name) {
		try {
			return Class.forName (name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
