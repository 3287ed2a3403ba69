/*
 * Answers JDBC metadata queries for an Introscope connection from a DatabaseVersionInfo given at
 * construction. Version and product queries are forwarded to that object on every call. The list
 * of views is copied once in the constructor into fixed rows, which getTables returns as an
 * array-backed result set. Capability queries return constant answers.
 */
package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.DatabaseVersionInfo;
import com.dorratra.introscope.spec.server.beans.jdbc.TableViewInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.quadevex.jxdbcon.AbstractConnection;
import org.quadevex.jxdbcon.AbstractDatabaseMetaData;
import org.quadevex.jxdbcon.ArrayResultSet;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * JDBC database MetaData implementation. 
 */
public class IntroscopeMetaData extends AbstractDatabaseMetaData {

    /**
     * One row per server view, each an Object[] of ten slots in the standard getTables column
     * order: catalog and schema null, the view name as TABLE_NAME, "VIEW" as TABLE_TYPE, the
     * description as REMARKS and the remaining five type and reference columns null.
     */
    private final Object[] fTableMetaData;
   private DatabaseVersionInfo databaseVersionInfo;
    
    public IntroscopeMetaData(String dbName,AbstractConnection connection,DatabaseVersionInfo dbInfo) {
        super(dbName,connection);
        this.databaseVersionInfo = dbInfo;
        // dbInfo must be non-null; with zero views the array is empty and getTables yields a
        // result set with no rows.
        final TableViewInfo[] views = dbInfo.getTableViewInfo();
        fTableMetaData = new Object[views.length];
        for (int idx = 0; idx < views.length; idx++) {
            fTableMetaData[idx] = new Object[] { null, null, views[idx].getViewName(), "VIEW", views[idx].getViewDescription(), null, null, null, null, null };
        }

        
    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#allTablesAreSelectable()
     */
    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getDatabaseMajorVersion()
     */
    public int getDatabaseMajorVersion() throws SQLException {
            return databaseVersionInfo.getDatabaseMajorVersion();    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getDatabaseMinorVersion()
     */
    public int getDatabaseMinorVersion() throws SQLException {
        return databaseVersionInfo.getDatabaseMinorVersion();    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getDatabaseProductName()
     */
    public String getDatabaseProductName() throws SQLException {
          return databaseVersionInfo.getDatabaseProductName();     }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getMaxTablesInSelect()
     */
    public int getMaxTablesInSelect() throws SQLException {
        return 1;
     }//shows only one view
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#dataDefinitionIgnoredInTransactions()
     */
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return true;
    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getDatabaseProductVersion()
     */
    public String getDatabaseProductVersion() throws SQLException {
        return  databaseVersionInfo.getDatabaseProductVersion();
    }
    /* (non-Javadoc)
     * @see java.sql.DatabaseMetaData#getTables(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Every view row is returned on each call; the catalog, schema pattern, name pattern and
        // types arguments are not consulted. A fresh ConversionContext is built from the
        // connection's current type map.
        return new ArrayResultSet(new ConversionContext(connection.getTypeMap()), CN_TABLES, CT_TABLES, fTableMetaData);
    }


} //IntroscopeMetaData
