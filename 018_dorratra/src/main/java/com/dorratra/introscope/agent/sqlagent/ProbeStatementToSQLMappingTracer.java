package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Statement;

/**
 * records the SQL passed to the traced method for the statement,
 * in a per-thread map keyed by the statement
 * 
 */
public final class ProbeStatementToSQLMappingTracer extends ASingleMetricTracerFactory {

	/**
	 * Set in the static block, or by a tracer's constructor if the agent was not available when the class loaded.
	 */
	private static SQLAgentConfiguration fConfiguration;
	
	public static final String kSQLParameterIndexKey	= "sqlparameterindex";
	/**
	 * Taken from the "sqlparameterindex" attribute, defaulting to 0, the first argument.
	 */
	private final int sqlParameterIndex;
	private static IModuleFeedbackChannel feedback;
	
    /**
     * Standard logging module.
     */
    private static final Module module = new Module ("ProbeStatementToSQLMappingTracer");
	    
	public ProbeStatementToSQLMappingTracer
    	( final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe
    	, final Object sampleTracedObject
    ) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		// Static, so each new tracer replaces the channel set by the previous one.
		feedback = this.getAgent().IAgent_getModuleFeedback();
		if (fConfiguration == null) {
			fConfiguration = SQLAgentConfiguration.getInstance(agent);
		}
		
		// index of the parameter holding the SQL
		sqlParameterIndex				= getIntegerParameter 
				( kSQLParameterIndexKey, 0 );
	}
    
    /**
     * @override
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * @override
     */
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

	/**
	 * @override
	 */
    public final void ITracer_startTrace( final int tracerIndex, final InvocationData data ) 
	{
    	//do nothing...
    }

	/**
	 * @override
	 */
    public final void ITracer_finishTrace( final int tracerIndex, final InvocationData data ) {
    	//get the this object
    	Object statement = data.getInvocationObject();   	
    	// A call with no receiver has no statement, so nothing is recorded.
    	if (statement == null) {
			// no statement to map
    		return;
    	}
    	
    	//add the key and statement to the map
    	if (!(statement instanceof Statement)) {
            Assertion.wilyAssert("Expected a Statement");
            return;
    	}

   		// Only an empty parameter list is rejected; the SQL is then read from the configured
   		// index.
   		if (data.getInvocationParameterCount() == 0) {
   			Assertion.wilyAssert("No parameters are available");
   			return;
   		}
   		
   		Object sql = data.getInvocationParameterAsObject(sqlParameterIndex);
   		// A null SQL argument is recorded as the text "null", so the statement still gets a
   		// record.
   		String rawSQL = "null";
   		if(sql != null) {
   			rawSQL = sql.toString();
   		}

		// The metric-name form comes first because the user-view form is derived from it.
		String normalizedSqlForMetricName = normalizeForMetricName(rawSQL);
		if (normalizedSqlForMetricName == null) {
			Assertion.wilyAssert("Normalization didn't work");
			return;
		}

		String normalizedSqlForUserView = normalizeForUserView(rawSQL, normalizedSqlForMetricName);
		if (normalizedSqlForUserView == null) {
			Assertion.wilyAssert("Normalization didn't work");
			return;
		}

		
		String sqlType = "Prepared";
		
		// Type is read from the start of the lowercased raw text: "CALL p(?)" gives "Stored
		// Procedures", while "{call p(?)}" or text with leading spaces stays "Prepared".
		String rawSQL_LC = rawSQL.toLowerCase();
		if (rawSQL_LC.startsWith("call")) {
			sqlType = "Stored Procedures";
		}
		
		String sqlCRUDType = "Query";

		// "UPDATE t SET ..." gives "Update"; "select ..." or any other prefix, such as "merge",
		// stays "Query".
		if (rawSQL_LC.startsWith("update") || rawSQL_LC.startsWith("delete") || rawSQL_LC.startsWith("insert")) {
			sqlCRUDType = "Update";
		}

		String rawSQLinMap = null; 
		try {
			// Raw SQL is kept only when configured; if reading the setting throws, it is left null
			// rather than failing the trace.
			if( fConfiguration.shouldIncludeRawSQL() ) {
				rawSQLinMap = rawSQL;
			}
		}catch (Exception e) {	
		}
		
		// Now store it away
		putMapping( statement, rawSQLinMap, normalizedSqlForMetricName, normalizedSqlForUserView, sqlType, sqlCRUDType);
	}
        
    /**
     * creates a record for the statement and stores it in the current
     * thread's map for later retrieval
     * @param statement
     */
    public static void putMapping(Object statement, String rawSQL, String sqlForMetricName, String sqlForUserView, String sqlType, String sqlcrudtype) {
		// The record is stored in the current thread's map, so only lookups on this same thread
		// can find it.
		SQLAndTypeRecord rec = new SQLAndTypeRecord(rawSQL, sqlForMetricName, sqlForUserView, sqlType, sqlcrudtype);
		
		WeakIdentityHashMap statementToSQL = threadLocalMap.get();
		// Keys compare by identity, so a lookup must pass the very same statement object.
		statementToSQL.put(statement,rec);
    }
        
      private String normalizeForMetricName(String sql) {
		return StatementNormalizer.normalizeSQL(sql, fConfiguration.getNormalizedMaxSQLLength());
	}
      
      private String normalizeForUserView(String sql, String normalizedForMetricName) {
		return StatementNormalizer.normalizeSQLForUserView(sql, normalizedForMetricName, fConfiguration.getNormalizedMaxSQLLength());
	}
      

	/**
	 * gets the normalized
	 * sql for the given statement.
	 * 
	 * @param statement
	 */	
	public static String getSQL( Statement statement ) {
		// Defaults to the metric-name form.
		return getSQL(statement, true);
	}
	
	/**
	 * gets the normalized
	 * sql for the given statement, for the metric name or for the user view.
	 * 
	 * @param statement
	 */	
	public static String getSQL( Statement statement, boolean forMetricName) {
		String result = null;
		// A null statement returns null without touching the map.
		if (statement != null) {
			WeakIdentityHashMap statementToSQL = threadLocalMap.get();
    		SQLAndTypeRecord record = (SQLAndTypeRecord) statementToSQL.get(statement);
    			if (record != null) {
    				if( forMetricName ) {
    					result = record.fSQLForMetricName;
    				}else {
    					result = record.fSQLForUserView;
    				}
    		}
		}
		return result;
	}
    	
	
	/**
	 * gets the raw
	 * sql for the given statement.
	 * 
	 * @param statement
	 */	
	public static String getRawSQL( Statement statement ) {
			String result = null;
			if (statement != null) {
				WeakIdentityHashMap concStatementToSQL = threadLocalMap.get();
	    		SQLAndTypeRecord record = (SQLAndTypeRecord)concStatementToSQL.get(statement);
	    			
	    			if (record != null) {
	    				result = record.fRawSQL;
	    			}
			}
				
		return result;
	}
	
	/**
	 * gets the SQL type for the given statement.
	 * may return one of the following:
	 * 
	 * Prepared
	 * Stored Procedures
	 * null
	 * 
	 * @param statement
	 */	
	public static String getSQLType( Statement statement ) {
		if (statement != null) {
			WeakIdentityHashMap concStatementToSQL = threadLocalMap.get();
    		SQLAndTypeRecord record = (SQLAndTypeRecord)concStatementToSQL.get(statement);
    			
    			if (record != null) {
    				return record.fType;
    			}
		}
		return null;
	}
    
    
	/**
	 * gets the SQLOP type (select, update, insert, etc) for the given statement.
	 * may return one of the following:
	 * 
	 * Query
	 * Update
	 * null
	 * 
	 * @param statement
	 */	
	public static String getSQLOPType( Statement statement ) {
		if (statement != null) {
			WeakIdentityHashMap concStatementToSQL = threadLocalMap.get();
    		SQLAndTypeRecord record = (SQLAndTypeRecord)concStatementToSQL.get(statement);
    			
    			if (record != null) {
    				return record.fSqlCRUDType;
    			}
		}
		return null;
	}

	/**
	 * @override
	 */
	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
		return null;
	}
	/**
	 * @override
	 */
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
	}

	/**
	 * @override
	 */
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
	}
	
    /**
     * This class is a holder for the sql string and the type of the statement
     */
    private static final class SQLAndTypeRecord {
    	public SQLAndTypeRecord(String rawSQL, String sqlForMetricName, String sqlForUserView, String type, String sqlcrudtype) {
    		fRawSQL = rawSQL;
    		fSQLForMetricName = sqlForMetricName;
    		fSQLForUserView = sqlForUserView;
    		fType = type;
    		fSqlCRUDType = sqlcrudtype;
    	}
    	// raw sql, only kept when configured to include it
    	public String fRawSQL;
    	// sql used for the metric name
    	public String fSQLForMetricName;
    	// sql used for the user view
    	public String fSQLForUserView;
    	// one of : Prepared or Stored Procedures
    	public String fType; 
    	// one of : Update, Query
    	public String fSqlCRUDType;   	
    }

	
    // per-thread map from statement to its record, with weak identity keys
    private static ThreadLocal<WeakIdentityHashMap> threadLocalMap;
    static {
    	// Each thread lazily gets its own map, so records never cross threads.
    	threadLocalMap = new ThreadLocal<WeakIdentityHashMap>() {
            @Override
            protected WeakIdentityHashMap initialValue() {
                return new WeakIdentityHashMap();
            }
        };
	};
	
	static {
        try {
        	// AgentNotAvailableException is swallowed here, leaving fConfiguration null.
        	fConfiguration = SQLAgentConfiguration.getInstance(AgentShim.getAgent());
		} catch (AgentNotAvailableException e) {
		}
	}

  }
