package org.quadevex.jxutil.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The JDBC type codes (java.sql.Types) by name, and the Java classes that hold their values as the
 * JDBC specification maps them.
 */
public final class SQLUtil {

    /** java.sql.Types code -> constant name */
    private static final Map NAMES = new HashMap();

    static {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == int.class) {
                try {
                    NAMES.put(new Integer(fields[i].getInt(null)), fields[i].getName());
                } catch (IllegalAccessException e) {
                    throw new InternalError(e.toString());
                }
            }
        }
    }

    private SQLUtil() {
    }

    /**
     * @return the name of the java.sql.Types constant, such as "VARCHAR", or the code itself if it
     *         is none of them
     */
    public static String getName(int sqlType) {
        String name = (String) NAMES.get(new Integer(sqlType));
        return null == name ? Integer.toString(sqlType) : name;
    }

    /**
     * @return the Java type of the JDBC type's values: a primitive type for the numeric and bit types
     *         (INTEGER gives int), else the class
     * @throws SQLException if the code is no JDBC type
     */
    public static Class getClassFromType(int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return boolean.class;
            case Types.TINYINT:
                return byte.class;
            case Types.SMALLINT:
                return short.class;
            case Types.INTEGER:
                return int.class;
            case Types.BIGINT:
                return long.class;
            case Types.REAL:
                return float.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return double.class;
            default:
                return getOClassFromType(sqlType);
        }
    }

    /**
     * @return the class of the objects that hold the JDBC type's values (INTEGER gives Integer)
     * @throws SQLException if the code is no JDBC type
     */
    public static Class getOClassFromType(int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.TINYINT:
                return Byte.class;
            case Types.SMALLINT:
                return Short.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.REAL:
                return Float.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return java.math.BigDecimal.class;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return String.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return byte[].class;
            case Types.DATE:
                return java.sql.Date.class;
            case Types.TIME:
                return java.sql.Time.class;
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class;
            case Types.CLOB:
                return java.sql.Clob.class;
            case Types.NCLOB:
                return java.sql.NClob.class;
            case Types.BLOB:
                return java.sql.Blob.class;
            case Types.ARRAY:
                return java.sql.Array.class;
            case Types.STRUCT:
                return java.sql.Struct.class;
            case Types.REF:
                return java.sql.Ref.class;
            case Types.DATALINK:
                return java.net.URL.class;
            case Types.ROWID:
                return java.sql.RowId.class;
            case Types.SQLXML:
                return java.sql.SQLXML.class;
            case Types.JAVA_OBJECT:
            case Types.OTHER:
            case Types.DISTINCT:
                return Object.class;
            default:
                throw AbstractExceptions.noMap(sqlType);
        }
    }
}
