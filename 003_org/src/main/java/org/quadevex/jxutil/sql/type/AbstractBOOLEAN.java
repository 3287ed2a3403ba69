/*
 * Base mapping for BIT columns whose value the subclass holds through getBoolean and setBoolean.
 * Numeric getters turn it into 1 or 0 of the requested type, and numeric setters store true for
 * any non-zero value. The decimal, string and object getters return null when getBoolean has set
 * context.wasNull.
 */
package org.quadevex.jxutil.sql.type;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

public abstract class AbstractBOOLEAN extends AbstractType {

	protected AbstractBOOLEAN (String name) {
		super (name);
	}

	public final int getJDBCType() {
		return Types.BIT;
	}

	/// java
	
	static Class booleanClass;

	public final Class getJavaClass() {
		// The Class for Boolean is looked up once and cached in a static field.
		return booleanClass == null ? (booleanClass = classForName ("java.lang.Boolean"))
			: booleanClass;
	}

    public final Class getJavaType() {
        return Boolean.TYPE;
    }

    /// getters

	final public byte getByte (Object obj, ConversionContext context)
		throws SQLException {

		// true gives 1 and false gives 0; every numeric getter below follows the same rule.
		return getBoolean (obj, context) ? (byte)1 : (byte)0;
	}

	final public short getShort (Object obj, ConversionContext context)
		throws SQLException {

		return getBoolean (obj, context) ? (short)1 : (short)0;
	}

	final public int getInt (Object obj, ConversionContext context)
		throws SQLException {

		return getBoolean (obj, context) ? 1 : 0;
	}

	final public long getLong (Object obj, ConversionContext context)
		throws SQLException {

		return getBoolean (obj, context) ? 1L : 0L;
	}

	final public float getFloat (Object obj, ConversionContext context)
		throws SQLException {

		return getBoolean (obj, context) ? 1.0f : 0.0f;
	}

	final public double getDouble (Object obj, ConversionContext context)
		throws SQLException {

		return getBoolean (obj, context) ? 1.0 : 0.0;
	}

	final public BigDecimal getBigDecimal (Object obj, ConversionContext context)
		throws SQLException {

		boolean boolVal = getBoolean (obj, context);
		// Returns the shared BD_ONE or BD_ZERO constants.
		return context.wasNull ? null : boolVal ? AbstractType.BD_ONE : AbstractType.BD_ZERO;
	}

	public abstract boolean getBoolean (Object obj, ConversionContext context)
		throws SQLException;

	final public String getString (Object obj, ConversionContext context)
		throws SQLException {

		boolean boolVal = getBoolean (obj, context);
		return context.wasNull ? null : String.valueOf (boolVal);
	}

	final public Object getObject (Object obj, Map map, ConversionContext context)
		throws SQLException {

		boolean boolVal = getBoolean (obj, context);
		// Reuses Boolean.TRUE and Boolean.FALSE rather than allocating.
		return context.wasNull ? null : (boolVal ? Boolean.TRUE : Boolean.FALSE);
	}

	/// setters

	final public void setByte (Object obj, byte byteVal, ConversionContext context)
		throws SQLException {

		// Any non-zero value counts as true, such as -1 or 2.
		setBoolean (obj, byteVal != 0, context);
	}

	final public void setShort (Object obj, short shortVal, ConversionContext context)
		throws SQLException {

		setBoolean (obj, shortVal != 0, context);
	}

	final public void setInt (Object obj, int intVal, ConversionContext context)
		throws SQLException {

		setBoolean (obj, intVal != 0, context);
	}

	final public void setLong (Object obj, long longVal, ConversionContext context)
		throws SQLException {

		setBoolean (obj, longVal != 0L, context);
	}

	final public void setFloat (Object obj, float floatVal, ConversionContext context)
		throws SQLException {

		// Since -0.0f equals 0.0f it stores false, while NaN differs from 0.0f and stores true.
		setBoolean (obj, floatVal != 0.0f, context);
	}

	final public void setDouble (Object obj, double doubleVal, ConversionContext context)
		throws SQLException {

		setBoolean (obj, doubleVal != 0.0, context);
	}

	final public void setBigDecimal (Object obj, BigDecimal decVal, ConversionContext context)
		throws SQLException {

		if (null == decVal) {
			setNull (obj, context);
			return;
		}

		// compareTo ignores scale, so 0.00 stores false while 0.01 stores true.
		setBoolean (obj, 0 != AbstractType.BD_ZERO.compareTo (decVal), context);
	}

	public abstract void setBoolean (Object obj, boolean boolVal, ConversionContext context)
		throws SQLException;

	final public void setString (Object obj, String strVal, ConversionContext context)
		throws SQLException {

		if (null == strVal) {
			setNull (obj, context);
			return;
		}

		// Surrounding whitespace is removed before matching.
		strVal = strVal.trim();
		// "true", "t", "yes" and "y" in any case, plus "1", store true; anything else, such as "2"
		// or "on", stores false.
		setBoolean (obj,
			strVal.equalsIgnoreCase	("true")
			|| strVal.equalsIgnoreCase ("t")
			|| strVal.equalsIgnoreCase ("yes")
			|| strVal.equalsIgnoreCase ("y")
			|| strVal.equals ("1"), context);
	}

	/**
	 * A missing class becomes NoClassDefFoundError, so getJavaClass needs no throws clause.
	 */
	static Class classForName (String name) {
		try {
			return Class.forName (name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
