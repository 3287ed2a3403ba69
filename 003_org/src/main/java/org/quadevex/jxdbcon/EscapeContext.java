package org.quadevex.jxdbcon;

import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.SQLUtil;
import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;
import org.quadevex.jxutil.sql.type.DefaultBIGINT;
import org.quadevex.jxutil.sql.type.DefaultBOOLEAN;
import org.quadevex.jxutil.sql.type.DefaultDATE;
import org.quadevex.jxutil.sql.type.DefaultDOUBLE;
import org.quadevex.jxutil.sql.type.DefaultINTEGER;
import org.quadevex.jxutil.sql.type.DefaultLONGVARCHAR;
import org.quadevex.jxutil.sql.type.DefaultNUMERIC;
import org.quadevex.jxutil.sql.type.DefaultSMALLINT;
import org.quadevex.jxutil.sql.type.DefaultTIME;
import org.quadevex.jxutil.sql.type.DefaultTIMESTAMP;
import org.quadevex.jxutil.sql.type.DefaultTINYINT;

/**
 * What the fragments of a statement need to turn into SQL: the escape functions by name, the types
 * of the driver, and, for a prepared statement, the values bound to its parameters.
 */
public class EscapeContext {

	/** escape function name (lower case) -> class of the EscapeFrags.Function that renders it */
	final Map funcMap;

	/** type name -> AbstractType, for types of the database that the defaults do not cover */
	final Map typeMap;

	/** the context of the bound parameter values; null while none are bound */
	public final ConversionContext paramContext;

	/** the bound parameter values (an array, indexed from 0); null while none are bound */
	public final Object paramBuf;

	public EscapeContext(Map funcMap, Map typeMap, ConversionContext paramContext, Object paramBuf) {
		this.funcMap = funcMap;
		this.typeMap = typeMap;
		this.paramContext = paramContext;
		this.paramBuf = paramBuf;
	}

	/**
	 * @return the class rendering the escape function, or null if the driver has none
	 */
	public Class getFunction(String name) {
		return null == funcMap ? null : (Class) funcMap.get(name.toLowerCase());
	}

	/**
	 * @return the driver's type for values of the JDBC type
	 */
	public AbstractType getType(int sqlType) {
		switch (sqlType) {
			case Types.NUMERIC:
			case Types.DECIMAL:
				return new DefaultNUMERIC(42, 20);
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return DefaultDOUBLE.instance;
			case Types.INTEGER:
				return DefaultINTEGER.instance;
			case Types.SMALLINT:
				return DefaultSMALLINT.instance;
			case Types.TINYINT:
				return DefaultTINYINT.instance;
			case Types.BIGINT:
				return DefaultBIGINT.instance;
			case Types.BIT:
			case Types.BOOLEAN:
				return DefaultBOOLEAN.instance;
			case Types.DATE:
				return DefaultDATE.instance;
			case Types.TIME:
				return DefaultTIME.instance;
			case Types.TIMESTAMP:
				return DefaultTIMESTAMP.instance;
			default:
				return DefaultLONGVARCHAR.instance;
		}
	}

	/**
	 * @return the type of the given name: the database's own (from the type map), else the default
	 *         type of the JDBC type of that name (such as INTEGER), else text
	 */
	public AbstractType getTypeForName(String name) {
		if (null != typeMap && typeMap.get(name) instanceof AbstractType) {
			return (AbstractType) typeMap.get(name);
		}
		for (int sqlType : JDBC_TYPES) {
			if (SQLUtil.getName(sqlType).equalsIgnoreCase(name)) {
				return getType(sqlType);
			}
		}
		return DefaultLONGVARCHAR.instance;
	}

	private static final int[] JDBC_TYPES = { Types.NUMERIC, Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.REAL,
		Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIGINT, Types.BIT, Types.BOOLEAN, Types.DATE, Types.TIME,
		Types.TIMESTAMP, Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR };
}
