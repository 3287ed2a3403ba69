/*
 * Runs SQL text on the Introscope server. It looks up the JDBC data service and the property
 * service through the connection's PostOffice, sends the query with the session token, and wraps
 * the returned AJDBCResultSet in a JDBCResultSet kept for getResultSet. A server property chooses
 * between a direct query call and one that fills a MetricDataResultSetBucket and waits for it to
 * finish. The service interface Class objects are loaded once and cached in static fields shared
 * by all instances.
 */
package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService;
import com.dorratra.introscope.spec.server.beans.jdbc.QueryException;
import com.dorratra.introscope.spec.server.beans.jdbc.internal.metricdata.MetricDataResultSetBucket;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IllegalServiceAccessException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quadevex.jxdbcon.AbstractConnection;
import org.quadevex.jxdbcon.AbstractStatement;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * A statement created solely for communication with the server
 *
 */
public class IntroscopeStatement extends AbstractStatement {

    /**
     * Null until execute succeeds; replaced by each later execute.
     */
    private ResultSet resultSet;
    /**
     * Cached Class objects for the service interfaces, filled on first lookup and shared across
     * all statements and connections.
     */
    static Class jdbcDataServiceClass;
    static Class propertyServiceClass;
    public IntroscopeStatement(AbstractConnection conn,
            int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) {
        super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        return 0;
    }

    private IJDBCDataService getJDBCDataService() throws SQLException {
        try {
            PostOffice postOffice = ((IntroscopeConnection)getConnection()).getPostOffice();
            Class jdbcDataService=jdbcDataServiceClass;
            if (jdbcDataService == null) {
                try {
                    jdbcDataService= Class.forName("com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                // ok to store in static class variable
                // value doesn't change and even if we have multithreaded access, no harm
                jdbcDataServiceClass=jdbcDataService;
            }            
            // Only the Class is cached; the service itself is requested from MessageServiceFactory
            // on every call. Its ConnectionException, IllegalServiceAccessException and
            // ServiceException become a SQLException carrying only the message text.
            return (IJDBCDataService)MessageServiceFactory.getService(postOffice, jdbcDataService);
        } catch (ConnectionException e) {
            throw new SQLException("Connection to Server has been reset. Exception: " + e);
        } catch (IllegalServiceAccessException e) {
            throw new SQLException("Server disallowed access. Exception: " + e);
        } catch (ServiceException e) {
            throw new SQLException("Unable to access the JDBC service. Exception: " + e);
        }        
    }
    private IPropertyService getPropDataService() throws SQLException {
        try {
            PostOffice postOffice = ((IntroscopeConnection)getConnection()).getPostOffice();
            Class propertyService=propertyServiceClass;
            if (propertyService == null) {
                try {
                     propertyService= Class.forName("com.dorratra.introscope.spec.server.beans.properties.IPropertyService");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                // ok to store in static class variable
                // value doesn't change and even if we have multithreaded access, no harm
                propertyServiceClass=propertyService;
            }            
            return (IPropertyService)MessageServiceFactory.getService(postOffice, propertyService);
        } catch (ConnectionException e) {
            throw new SQLException("Connection to Server has been reset. Exception: " + e);
        } catch (IllegalServiceAccessException e) {
            throw new SQLException("Server disallowed access. Exception: " + e);
        } catch (ServiceException e) {
            throw new SQLException("Unable to access the JDBC service. Exception: " + e);
        }        
    }
    /**
     * The cursor name is set to the SQL text before anything is sent. Both services are looked up
     * before the try block, so their failures surface with the messages from the lookup methods.
     * The method returns true or throws.
     */
    public boolean execute(String sql) throws SQLException {
        setCursorName(sql);

        IntroscopeConnection con = (IntroscopeConnection) getConnection();
        IJDBCDataService ijdbcds = getJDBCDataService();
	IPropertyService  propData = getPropDataService();	
        AJDBCResultSet rds;
        try {        
            PostOffice po = ((IntroscopeConnection)getConnection()).getPostOffice();
            // Only the text "true", in any letter case, selects the bucket path; a missing
            // property falls back to "false", and a value such as "yes" also takes the direct
            // path.
            String newQueryType = propData.getProperty("introscope.enterprisemanager.jdbc.newquerytype", "false");
            if(newQueryType.equalsIgnoreCase("true"))
            {
            MetricDataResultSetBucket asyncResultBucket = new MetricDataResultSetBucket();
            // The bucket's receiver, obtained from the PostOffice, is sent along with the query.
            rds = ijdbcds.executeQuery(con.getSessionToken(), sql,asyncResultBucket.getReceiver(po));
            // Only when the server replies with a ParamResultSet does the call block until the
            // bucket completes, after which the bucket itself becomes the result; any other reply
            // is used as returned. The wait is where InterruptedException can arise.
            if (rds instanceof MetricDataResultSetBucket.ParamResultSet) {
                asyncResultBucket.waitForCompletion((MetricDataResultSetBucket.ParamResultSet) rds);
                rds = asyncResultBucket;
            }
           }
           else 
           {
            rds = ijdbcds.executeQuery(con.getSessionToken(), sql);
           }
        } catch(QueryException qex) {
            // Each failure is rethrown as a SQLException with a category message and the original
            // exception as its cause.
            throw getSQLException(qex,"There was a problem executing the query. Exception: " + qex);
        }catch (InterruptedException e) {
           throw getSQLException(e,"Interrupted when connected to server. Exception: " + e);
        } catch (ConnectionException e) {
            throw getSQLException(e,"Connection to Server has been reset. Exception: " + e);
        } catch (IllegalSessionException e) {
            throw getSQLException(e,"Bad session. Exception: " + e);
        }
        
        try {
            // The result set uses the connection's type map both for its ConversionContext and for
            // its metadata, and keeps this statement for getStatement and getCursorName. An
            // IOException from its construction becomes a SQLException holding only the
            // exception's text.
            this.resultSet = (ResultSet)
            new JDBCResultSet(rds, new ConversionContext(this.conn.getTypeMap()), this.conn.getTypeMap(), this);                
            return true;
            
        } catch (IOException e) {
            throw new SQLException(e.toString());
        }
    }
    /**
     * Returns rather than throws the new exception, so callers write throw getSQLException(...);
     * initCause keeps the original exception and its stack trace reachable.
     */
    private SQLException getSQLException(Exception ex, String message) throws SQLException {
        SQLException sqlEx = new SQLException(message);
        sqlEx.initCause(ex);
        return sqlEx;
    }    
} //IntroscopeStatement
