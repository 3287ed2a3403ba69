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
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Statement;

/**
 * maps the statement id returned by the traced method to the
 * statement that returned it, so the originating statement
 * can be looked up later by its id
 * 
 */
public class ProbeStatementIdToStatementMappingTracer extends ASingleMetricTracerFactory {

	/**
	 * Shared by every instance and created once in the static block; both fields stay null if the
	 * agent is not available when the class loads.
	 */
	private static IConcurrentMapFactory factory = null;
	private static IAgedMap idToStatementCache = null;
	
	private static IModuleFeedbackChannel feedback;
	
    /**
     * Standard logging module.
     */
    private static final Module module = new Module ("ProbeStatementIdToStatementMappingTracer");
	    
	public ProbeStatementIdToStatementMappingTracer
    	( final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe
    	, final Object sampleTracedObject
    ) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		// The channel is static, so each new tracer replaces the one set by the previous tracer.
		feedback = this.getAgent().IAgent_getModuleFeedback();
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
    public void ITracer_startTrace( final int tracerIndex, final InvocationData data ) {
    	//nothing to do on start trace
    }

	/**
	 * @override
	 */
    public void ITracer_finishTrace( final int tracerIndex, final InvocationData data ) {
    	//get the return value - the key
    	Object key = data.getInvocationReturnValueAsObject();
    	//get the this object
    	Object statement = data.getInvocationObject();   	
    	
    	//add the key and statement to the map
    	if (statement != null && statement instanceof Statement) {
	    	//add to the cache
	    	if (key != null && key instanceof String) {
	    		// Only a String return value is cached, under the Statement it came from; for a
	    		// null or non-String id, or a non-Statement receiver, an assertion fires and
	    		// nothing is stored, so lookups by that id return null.
	    		putInCache(key,statement);
	    	}
	    	else {
	    		Assertion.wilyAssert("expected a string as key");
	    	}
    	} else {
    		Assertion.wilyAssert("expected a Statement");
    	}
    }
    
    /**
     * stores the statement in the aged cache under its id
     * @param key
     * @param stmtObject
     */
    private void putInCache(Object key, Object stmtObject) {
        idToStatementCache.addAged(key, stmtObject);
    }

	
	/**
	 * returns the cached statement for the id, or null if none is cached
	 */
	private static Statement getFromCache(Object key)  {
		Object val = idToStatementCache.getAged(key);
		// The instanceof test also covers a missing entry, so both "not cached" and "not a
		// Statement" return null.
		if (val instanceof Statement) {
			return (Statement) val;
		} else {
			return null;
		}
	}
	
	/**
	 * gets the SQL type for the given statement.
	 * 
	 * @param statement
	 */	
	protected String getCreationSQLType( final Statement statement ) {
		// The type comes from StatementToSQLMappingTracer's records, not from this class's id
		// cache.
		return StatementToSQLMappingTracer.getSQLType(statement);		
	}


	/**
	 * set by one of possibly several different tracers,
	 * returns the sql used to initialize the statement in question.
	 * 
	 * @param statement
	 * @param data
	 * @return
	 */
	protected String getCreationSQL(final Statement statement,final InvocationData data)  {
		//check for the cached sql already with the data object
		String sql = (String) data.get(ProbeStatementNameFormatter.kNormalizedDynamicSQLCacheKey);
		//if not in the cache in the data
		if (sql == null) {
			//try to get it from the map
			sql = StatementToSQLMappingTracer.getSQL(statement);
			//if we got something, store it in the data for reuse
			if (sql != null) {
				// Later calls in the same invocation read the SQL from the data instead of the
				// map; a null result is not stored, so it is looked up again each time.
				data.put(ProbeStatementNameFormatter.kNormalizedDynamicSQLCacheKey, sql);
			}
		}

		// null when neither the invocation data nor the mapping holds SQL for this statement.
		return sql;
	}


    /**
     * @param statementId
     * @return the statement cached for the id, or null
     */
    public static Statement getStatement(Object statementId) {
    	//go to the cache to get the statement
        Statement stmt = getFromCache(statementId);
        // An id with no cached Statement gives null.
        return stmt;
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


    static {
        try {
			// AgentNotAvailableException is swallowed here, leaving the factory and cache null.
			factory = AgentShim.getAgent().IAgent_getConcurrentMapFactory();
			idToStatementCache = factory.getConcurrentAgingMap("ProbeStatementCache");
		} catch (AgentNotAvailableException e) {
		}
    }	 
    

    
  }
