/*
 * Base mapping for SQL ARRAY columns: subclasses supply getArray and setArray, and the string and
 * object getters both derive their result from getArray.
 */
package org.quadevex.jxutil.sql.type;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

public abstract class AbstractARRAY extends AbstractType {
	
	protected AbstractARRAY (String name) {
		super (name);
	}

	public final int getJDBCType() {
		return Types.ARRAY;
	}
	
	public abstract Array getArray (Object obj, ConversionContext context)
		throws SQLException;

	final public String getString (Object obj, ConversionContext context)
		throws SQLException {

		Array val = getArray (obj, context);
		// A null array gives a null string; otherwise the Array's own toString is returned.
		return null == val ? null : val.toString();
	}

	public final Object getObject (Object obj, Map map, ConversionContext context)
		throws SQLException {

		return getArray (obj, context);
	}

	public abstract void setArray (Object obj, Array val, ConversionContext context)
		throws SQLException;
}
