/*
 * Converts an array of server ColumnMetadata into parallel arrays of column descriptions and
 * jxutil SQL types, index for index, for building JDBCResultSet metadata.
 */
package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.DefaultBIGINT;
import org.quadevex.jxutil.sql.type.DefaultCHAR;
import org.quadevex.jxutil.sql.type.DefaultINTEGER;
import org.quadevex.jxutil.sql.type.DefaultLONGVARCHAR;
import org.quadevex.jxutil.sql.type.DefaultTIMESTAMP;

/**
 * Convenience methods for JDBC ResultSet.
 *
 */
class JDBCResultSetUtils {

   public static String[] getColumnDescriptions(ColumnMetadata[] metaData){
       String[] columnDescriptions = new String[metaData.length];
       for(int idx = 0;idx < columnDescriptions.length;idx++){
           columnDescriptions[idx] = metaData[idx].getDescription();
       }
       return columnDescriptions;
    }

    /**
     * For columns with type codes 0, 2 (size 16) and 3, the result is DefaultINTEGER.instance, a
     * new DefaultCHAR(16) and DefaultTIMESTAMP.instance; an empty input gives an empty array.
     */
    public static AbstractType[] getDataTypes(ColumnMetadata[] metaData) {
        AbstractType[] dataTypes = new AbstractType[metaData.length];
        for(int idx=0;idx<dataTypes.length;idx++){
            dataTypes[idx] = getDataType(metaData[idx]);
        }
        return dataTypes;
    }

    // maps the server's column type codes to SQL types; unknown codes give null
    private static AbstractType getDataType(ColumnMetadata metadata) {
        AbstractType type = null;
        switch(metadata.getType()){
        case 0:
            type = DefaultINTEGER.instance;
            break;
        case 1:      
            type = DefaultBIGINT.instance;
            break;
        case 2:
            // CHAR is the only type sized from the column, so a new instance is made per column;
            // the other cases reuse shared instances.
            type = new DefaultCHAR(metadata.getSize());
            break;
        case 3:
            type = DefaultTIMESTAMP.instance;
            break;
        case 4:
            type = DefaultLONGVARCHAR.instance;
            break;
        }

        return type;
    }


} //JDBCResultSetUtils
