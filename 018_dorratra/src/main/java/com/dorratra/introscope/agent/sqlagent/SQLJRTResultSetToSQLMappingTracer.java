package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <code>SQLJRTResultSetToSQLMappingTracer</code> intercepts
 * methods of DB2SQLJRTStatement that produce ResultSet objects in
 * order to associate those ResultSets with the SQL String used to
 * produce them
 */
public class SQLJRTResultSetToSQLMappingTracer extends ASingleInstanceTracerFactory {
	/**
	 * Keys are result set objects held weakly, so an entry goes away once its result set is
	 * garbage collected. The map is synchronized because traced calls arrive on many threads.
	 */
	private static final Map sRTResultSetMap; // synchronized weak map, for thread safety
	
	private static final String kRTResultSetClassName = "COM.ibm.db2os390.sqlj.runtime.DB2SQLJRTResultSet";
	private static final String kRTStatementClassName = "COM.ibm.db2os390.sqlj.runtime.DB2SQLJRTStatement";
	private static final String kRTResultSetFieldName = "sqljRTResultSet";
	
    static {
    	Map resultSetMap = null;
    	try {
            resultSetMap = Collections.synchronizedMap(new WeakHashMap());
    	}
    	catch (Throwable t) {
    		// Nested so that a failure while reporting cannot escape the static initializer and
    		// leave the class unloadable.
    		try {
				AgentShim.handleError("Exception initializing SQLJRTResultSetToSQLMappingTracer", t);
			} catch (Throwable e) {
				//ignore
			}
    	}
        // Assigned after the try so the final field is set exactly once. It stays null if creating
        // the map threw.
        sRTResultSetMap = resultSetMap;
    }

    public SQLJRTResultSetToSQLMappingTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probeid, Object sampleTracedObject ) {
        super( agent, parameters, probeid, sampleTracedObject );
    }

    /** {@inheritDoc} */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone ;
    }

    /** {@inheritDoc} */
    public final boolean ITracerFactory_isShutoff() {
        return false ;
    }

    /** {@inheritDoc} */
    public void ITracer_startTrace( int tracerFactoryIndex, InvocationData invocationData ) {
    }

    /** {@inheritDoc} */
    public void ITracer_finishTrace( int tracerFactoryIndex, InvocationData invocationData ) {
    	// Taken at the end of the traced call. This is the value stored as fStartTime and returned
    	// by getGeneratedTime.
    	long generatedTime = invocationData.getWallClockFinishTime();
    	// The probed method name is matched ignoring case. Any other probed method is expected to
    	// pass the result set as its second parameter.
    	if (getProbeIdentification().getProbeMethodName().equalsIgnoreCase("executeRTQuery")) {
    		// Invoked from select: we take the return value of creating the result set and associate it with the statement
    		Object result = invocationData.getInvocationReturnValueAsObject();
    		if (result == null) {
    			return;
    		}
    		
    		// Classes are compared by name rather than instanceof, so no DB2 class is needed to
    		// compile this tracer. Subclasses do not match.
    		if (!result.getClass().getName().equalsIgnoreCase(kRTResultSetClassName)) {
    			Assertion.wilyAssert("expected a DB2SQLJRTResultSet");
    			return; 
    		}
    		
    		Object statement = invocationData.getInvocationObject();
    		if (statement == null || !statement.getClass().getName().equalsIgnoreCase(kRTStatementClassName)) {
    			Assertion.wilyAssert("expected a DB2SQLJRTStatement"); 
    			return;
    		}

    		// Both values come from the mapping SQLJRTStatementToSQLMappingTracer built for this
    		// statement. If it has none, the result set is left unmapped.
    		String sql = getCreationSQL(statement, invocationData);
    		String type = getCreationSQLType(statement);
    		if (sql != null && type != null) {
    		    sRTResultSetMap.put(result, new ResultSetCreationRecord(sql, type, generatedTime, invocationData.getInvocationObject()));
    		}
    	}
    	else {
    	    // the result set is passed in as the second parameter;
    	    // take that object and associate it with the statement as well
    	    Object result = invocationData.getInvocationParameterAsObject(1);
    	    if (result != null && result.getClass().getName().equalsIgnoreCase(kRTResultSetClassName)) {
                try {
                    // getField finds only public fields, and throws rather than returning null, so
                    // a missing field ends in the catch below. An existing entry is kept, so a
                    // mapping made by executeRTQuery is not replaced.
                    if (result.getClass().getField(kRTResultSetFieldName) == null
                            || sRTResultSetMap.containsKey(result)) {
                        return; //no field, or it's already there
                    }

                    Object statement = invocationData.getInvocationObject();
                    if (statement != null && statement.getClass().getName().equalsIgnoreCase(kRTStatementClassName)) {
                        String sql = getCreationSQL(statement, invocationData);
                        String type = getCreationSQLType(statement);
                        if (sql != null && type != null) {
                            sRTResultSetMap.put(result, new ResultSetCreationRecord(sql, type, generatedTime, invocationData.getInvocationObject()));
                        }
                        return;
                    }
                    Assertion.wilyAssert("expected a DB2SQLJRTStatement");
                    return;
                }
                catch (NoSuchFieldException e) {
                    // No Assertion, as the field may not exist for objects of class DB2SQLJRTResultSet
                    return;
                }
            }
    	}
    }

    /**
     * Return the SQL type that this used when creating the given
     * result set's statement. Returns null if the statement's type
     * could not be determined.
     */
    protected String getCreationSQLType(Object statement) {
        return SQLJRTStatementToSQLMappingTracer.getSQLType(statement);
    }

    /**
     * Return the SQL that this used when creating the given
     * result set's statement. Returns null if the statement's SQL
     * could not be determined.
     */
    protected String getCreationSQL(Object statement, InvocationData invocationData) {
        return SQLJRTStatementToSQLMappingTracer.getSQL(statement);
    }  
    
    ////////////////////////////////////////////////////////////////////////////////////    
    //
    // Static methods used to obtain information about a result set.
    //
    ////////////////////////////////////////////////////////////////////////////////////    

    /**
     * Return the SQL String associated with this result set if any, or null if
     * there was no available associated SQL String.
     */
    public static String getSQL(Object result) {
    	if (result != null) {
    		ResultSetCreationRecord record = (ResultSetCreationRecord)sRTResultSetMap.get(result);
    		if (record != null) {
    			return record.fSQL;
    		}
    		else return null;
    	}
    	else return null;
    }

    /**
     * Return the time the SQL String to generate this result set was 
     * executed. Return 0 if there is none.
     */
    public static long getGeneratedTime(Object result) {
    	if (result != null) {
    		ResultSetCreationRecord record = (ResultSetCreationRecord)sRTResultSetMap.get(result);
    		if (record != null) {
    			// 0 means there is no record. A nonzero value is the wall clock finish time of the
    			// creating call.
    			return record.fStartTime;
    		}
    		else return 0;
    	}
    	else return 0;
    }

    /**
     * Return the SQL String type associated with this result set if any, or null if
     * there was no available associated SQL String type.
     */
    public static String getSQLType(Object result) {
    	if (result != null) {
    		ResultSetCreationRecord record = (ResultSetCreationRecord)sRTResultSetMap.get(result);
    		if (record != null) {
    			return record.fSQLType;
    		}
    		else return null;
    	}
    	else return null;
    }

    /**
     * Return the RT (runtime) Statement associated with this result set, 
     * or null if there is none.
     */
    public static Object getStatement(Object result) {
    	// A null key simply finds no record, since nothing is ever stored under null.
    	ResultSetCreationRecord rec = (ResultSetCreationRecord)sRTResultSetMap.get(result);
    	Object stmt = null;
    	if (rec != null) {
    		stmt = rec.fStatement;
    	}
    	return stmt;
    }

    /** A  simple struct class to hold information about the creation of one result set */ 
    private final static class ResultSetCreationRecord {
        public String fSQL;
        public String fSQLType;
        public long   fStartTime;
        public Object fStatement;

        public ResultSetCreationRecord(String sql, String type, long starttime, Object statement) {
            this.fSQL              = sql;
            this.fSQLType          = type;
            this.fStartTime        = starttime;
            this.fStatement        = statement;
        }
    }
}
