/*
 * Supplies the name parts for metrics on ResultSet calls by walking back to what created the
 * result set. The statement comes from the creation record in ResultSetToSQLMappingTracer, or
 * failing that from SQLJRTResultSetToSQLMappingTracer, and the connection comes from
 * StatementToConnectionMappingTracer. The command type follows the statement's JDBC interface. The
 * SQL comes from the creation record and is cached in the invocation data under the normalized-SQL
 * key. The blame key is built from the statement kind and the call's first argument. Each lookup
 * finds something only after the mapping tracers have recorded the result set; otherwise it falls
 * back to a placeholder, a superclass default or null.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.hc2.SQLObjectKeyHelper;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * ResultSetNameFormatter calculates the metric name for instrumented
 * calls on ResultSet objects.
 *
 */
public class ResultSetNameFormatter extends DatabaseNameFormatter {

    /**
     * @param agent the agent for Properties, DataFactory, etc.
     */
    public ResultSetNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Returns null when the traced object is null, when neither mapping knows its statement, or
     * when the mapped connection object is not a Connection; that last case is logged at debug
     * level.
     */
    protected Connection getConnection(
            IModuleFeedbackChannel feedback,
            Object tracedObject) {
        
        Connection result = null;
        if (tracedObject != null) {
            Object stmt = ResultSetToSQLMappingTracer.getStatement(tracedObject);
            if (stmt == null) {
                stmt = SQLJRTResultSetToSQLMappingTracer.getStatement(tracedObject);
            }
            if (stmt != null) {
                Object conn = StatementToConnectionMappingTracer.getConnection(stmt);
                if (conn instanceof Connection) {
                    result = (Connection)conn;
                } else if (conn != null) {
                    feedback.debug("[ResultSetNameFormatter] unexpected object type: " +
                    		conn.getClass().getName());
                }
            }
            
        } else {
            feedback.debug("[ResultSetNameFormatter] traced object is null");
        }
        return result;
    }

    public String getCommandType(IModuleFeedbackChannel feedback,
            InvocationData data) {
        String result = null;
        try {
            Object invocationObject = data.getInvocationObject();
            if (invocationObject instanceof ResultSet) {
                Object stmt = ResultSetToSQLMappingTracer
                        .getStatement(invocationObject);
                if (stmt != null) {
                    // CallableStatement is tested before PreparedStatement because in JDBC
                    // CallableStatement extends PreparedStatement; swapping the tests would label
                    // stored procedure calls as Prepared.
                    if (stmt instanceof CallableStatement) {
                        result = KSQLMetricNameConstants.kCallableSQLString;
                    } else if (stmt instanceof PreparedStatement) {
                        result = KSQLMetricNameConstants.kPreparedSQLString;
                    } else {
                        result = KSQLMetricNameConstants.kDynamicSQLString;
                    }
                } else {
                    // The result set is recognised but its statement is not recorded, or the
                    // weakly held statement has been collected, so the type is "Unknown" rather
                    // than the superclass default.
                    result = KSQLMetricNameConstants.kUnknownCommandTypeString;                        
                }
            }
            // Invocation objects that are not ResultSets get the superclass's command type.
            if (result == null) {
                result = super.getCommandType(feedback, data);
            }
        } catch (Exception e) {
            feedback.debug("An error occurred while attempting to get " +
                    "command type: ", e);
            // Any exception during the lookup also falls back to the superclass result.
            result = super.getCommandType(feedback, data);            
        }
        return result;            
    }
        
    public String getNormalizedSQL(IModuleFeedbackChannel feedback,
            InvocationData data) {
        String normalizedSQL = (String) data
                .get("com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache");
        // Looks up the record only on a cache miss; a record without SQL, or a non-ResultSet
        // invocation object, leaves the "null" sentinel in place.
        if (normalizedSQL == null) {
            normalizedSQL = KSQLMetricNameConstants.kNullSQLSentinalString;
            Object invocationObj = data.getInvocationObject();
            if (invocationObj instanceof ResultSet) {
                ResultSet rs = (ResultSet) invocationObj;
                normalizedSQL = ResultSetToSQLMappingTracer.getSQL(rs);
                
                if (normalizedSQL == null)
                    normalizedSQL = KSQLMetricNameConstants.kNullSQLSentinalString;
            } else {
                feedback.debug("ResultSetNameFormatter: expected a ResultSet");
            }

        }

        // The value is written back even on a cache hit, so every later call with the same
        // invocation data finds a non-null string under this key.
        data.put("com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache",
                normalizedSQL);
        
        return normalizedSQL;
    }

    /**
     * Builds the blame component from the statement that created the result set; the result is
     * null when the invocation object is not a ResultSet or no Statement is mapped for it.
     */
    public IBlameComponent getKey(
            IModuleFeedbackChannel feedback,
            String baseMetricName, 
            InvocationData data) {
        
        Object result = null;
        
        Object invocationObject = data.getInvocationObject();
        if (invocationObject instanceof ResultSet) {
            Object mapped = ResultSetToSQLMappingTracer.getStatement(invocationObject);
            // A missing mapping, a collected statement or a non-Statement object gives null here,
            // and therefore no key.
            Statement stmt = (mapped instanceof Statement) ? (Statement) mapped : null;
            if (stmt != null) {
                if (stmt instanceof PreparedStatement) {
                    // For prepared statements, a call with arguments is keyed by its first
                    // argument alone; a call with no arguments is keyed by the base metric name
                    // plus the statement's recorded SQL.
                    if (data.getInvocationParameterCount() > 0) {
                        result = ABlameComponent.getInstance(data
                                .getInvocationParameterAsObject(0));                           
                    } else {
                        result = ABlameComponent.getInstance(baseMetricName, 
                                StatementToSQLMappingTracer.getSQL(stmt, true));
                    }
                } else if (stmt instanceof CallableStatement) {
                    result = ABlameComponent.getInstance(baseMetricName, 
                                                         StatementToSQLMappingTracer.getSQL(stmt, true));
                } else if (data.getInvocationParameterCount() > 0) {
                    
                    // A plain statement called with arguments is keyed by the base name, the
                    // connection URL from SQLObjectKeyHelper and the first argument; a plain
                    // statement called with no arguments gets no key.
                    try {
                        
                        Object URL = SQLObjectKeyHelper.getURL(data, 
                                                               feedback,
                                                               getConnection(getFeedback(), 
                                                                             invocationObject),
                                                               this) ;
            
                            result = ABlameComponent.getArrayInstance(new Object[]{baseMetricName,
                                                                                   URL,
                                                                                   data
                                                                                       .getInvocationParameterAsObject(0)});
                    }
                    catch (ThreadDeath td) {
                        // ThreadDeath is rethrown so a thread stop is not swallowed; any other
                        // failure leaves result null, meaning no blame.
                        throw td;
                    }
                    catch (Throwable e) {
                        // results in no blame...
                    }
                }
            }

        }
        return (IBlameComponent) result;

    }
    
    public Object getObjectKey(IModuleFeedbackChannel feedback,
            int tracerIndex, InvocationData data) {
        // Result set calls contribute no object key.
        return null;
    }

}
