/*
 * Records, for each runtime statement object returned by the probed method, the SQL text and
 * statement type behind it, so that other tracers can look them up later by statement. The finish
 * hook checks the return value and the receiver by class name, reads an int entry index from the
 * first argument, and fetches the SQL by reflection: getProfileData on the receiver,
 * getEntryInfo(index) on that result, and getSQLString on the entry. The SQL is normalized twice,
 * once for metric names and once for display, tagged with a type chosen by probe method name, and
 * stored in a synchronized weak map keyed by the statement. The static getSQL and getSQLType
 * methods read that map for the execute timer and the result set tracer.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <code>SQLJRTStatementToSQLMappingTracer</code> intercepts
 * methods of DB2SQLJConnectedProfile to map RTStatements to the actual SQL.
 */
public final class SQLJRTStatementToSQLMappingTracer extends ASingleInstanceTracerFactory {
    /**
     * Keys are held weakly, so an entry does not keep its statement reachable; the synchronized
     * wrapper lets finish hooks and readers on different threads share the map.
     */
    private static final Map sRTStatementToSQLMap;
    /**
     * A plain HashMap, written only in the static initializer and read afterwards.
     */
    private static final Map sRTStatementTypeMap;
    
    private static final String kRTStatementClassName = "COM.ibm.db2os390.sqlj.runtime.DB2SQLJRTStatement";
    
    private static final String kConnectedProfileClassName = "COM.ibm.db2os390.sqlj.runtime.DB2SQLJConnectedProfile";
    private static final String kGetProfileDataMethodName  = "getProfileData";
    private static final String kGetEntryInfoMethodName    = "getEntryInfo";
    private static final String kGetSQLStringMethodName    = "getSQLString";
    
    private final SQLAgentConfiguration fConfiguration;

    static {
        Map statementMap = null;
        Map statementTypeMap = null;
        try {
            statementMap = Collections.synchronizedMap(new WeakHashMap());
            statementTypeMap = new HashMap();

            // Only "getStatement" has a type, so a finish hook for any other probed method stores
            // nothing.
            statementTypeMap.put("getStatement", "Dynamic");
        }
        catch (Throwable t) {
        	try {
				AgentShim.handleError("Exception initializing SQLJRTStatementToSQLMappingTracer", t);
			} catch (Throwable e) {
				//ignore
			}
        }
        sRTStatementToSQLMap = statementMap;
        sRTStatementTypeMap  = statementTypeMap;
    }

    public SQLJRTStatementToSQLMappingTracer( IAgent agent , AttributeListing parameters , ProbeIdentification probeid , Object sampleTracedObject ) {
        super( agent , parameters , probeid , sampleTracedObject );
        this.fConfiguration = SQLAgentConfiguration.getInstance(agent);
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
    public final void ITracer_startTrace( int tracerFactoryIndex, InvocationData invocationData ) {
    }

    /** {@inheritDoc} */
    public final void ITracer_finishTrace( int tracerFactoryIndex, InvocationData invocationData ) {
        // Without a returned statement there is nothing to key the record on.
        Object result = invocationData.getInvocationReturnValueAsObject();
        
        if (result == null) {
            //there's nothing we can do to map this.
            return;
        }
        
        // Class names are compared exactly (ignoring case), so a subclass of the runtime statement
        // class is rejected.
        if (!result.getClass().getName().equalsIgnoreCase(kRTStatementClassName)) {
            Assertion.wilyAssert("Expected a DB2SQLJRTStatement");
            return;
        }
        
        int entryParameterIndex;

        if (invocationData.getInvocationParameterCount() == 0) {
            Assertion.wilyAssert("No parameters are available");
            return;
        } else {
            // The first argument is taken as a boxed int that selects the entry in the profile
            // data.
            entryParameterIndex = ((Integer)invocationData.getInvocationParameterAsObject(0)).intValue();
        }
        
        Object invocationObject = invocationData.getInvocationObject();
        
        if (!invocationObject.getClass().getName().equalsIgnoreCase(kConnectedProfileClassName)) {
            Assertion.wilyAssert("Expected a DB2SQLJConnectedProfile");
            return;
        }
        
        String rawSQLString = null;
        
        try {
            // The runtime classes are only named by strings, so each step of the chain is looked
            // up and invoked reflectively on the actual runtime class.
            Method getProfileDataMethod = invocationObject.getClass().getMethod(kGetProfileDataMethodName);
            
            if (getProfileDataMethod == null) {
                AgentShim.handleError("getProfileDataMethod is null for SQLJRTStatementToSQLMappingTracer.finishTracer", null);
                return;
            }
            
            Object profileData = getProfileDataMethod.invoke(invocationObject);
            
            // getEntryInfo is looked up with a primitive int parameter, and the index is boxed for
            // invoke.
            Class  getEntryInfoParamClasses[] = new Class[1];
            getEntryInfoParamClasses[0]       = Integer.TYPE;  // int type
            Object getEntryInfoParam[]        = new Object[1];
            getEntryInfoParam[0] = Integer.valueOf(entryParameterIndex);
            Method getEntryInfoMethod = profileData.getClass().getMethod(kGetEntryInfoMethodName, getEntryInfoParamClasses);
            
            if (getEntryInfoMethod == null) {
                AgentShim.handleError("getEntryInfoMethod is null for SQLJRTStatementToSQLMappingTracer.finishTracer", null);
                return;
            }
            
            Object getEntryInfoData = getEntryInfoMethod.invoke(profileData, getEntryInfoParam);
            
            Method getSQLStringMethod = getEntryInfoData.getClass().getMethod(kGetSQLStringMethodName);
            
            if (getSQLStringMethod == null) {
                AgentShim.handleError("getSQLStringMethod is null for SQLJRTStatementToSQLMappingTracer.finishTracer", null);
                return;
            }
            
            rawSQLString = (String) getSQLStringMethod.invoke(getEntryInfoData);
        } catch (Throwable t) {
            AgentShim.handleError("SQLJRTStatementToSQLMappingTracer.finishTracer unable to map RTStatement to SQL", t);
            return;
        }
        
        // Normalization is bounded by the configured maximum SQL length.
        String normalizedSQLForMetricname = this.normalizeForMetricName(rawSQLString);

        if (normalizedSQLForMetricname == null) {
            Assertion.wilyAssert("Normalization didn't work");
            return;
        }

        // The display form is derived from both the raw SQL and the metric form.
        String normalizedSQLForUserView = this.normalizeForUserView(rawSQLString, normalizedSQLForMetricname);
        
        String type = (String) sRTStatementTypeMap.get(this.getProbeIdentification().getProbeMethodName());
        if (type == null) {
            Assertion.wilyAssert("Couldn't figure out SQL statement type");
            return;
        }
        // A later put for the same statement replaces the earlier record.
        sRTStatementToSQLMap.put(result, new SQLAndTypeRecord(normalizedSQLForMetricname, normalizedSQLForUserView, type));
    }

    /**
     * Normalize and return the SQL string for creating a metric name
     */
    private String normalizeForMetricName(String sql) {
        String normalizedSQLString = StatementNormalizer.normalizeSQL(sql,this.fConfiguration.getNormalizedMaxSQLLength());

        return normalizedSQLString;
    }

    /**
     * Normalize and return the SQL string for display
     * (has white space characters intact)
     */
    private String normalizeForUserView(String sql, String normalizedForMetricName) {
        String normalizedSQLString = StatementNormalizer.normalizeSQLForUserView(sql, normalizedForMetricName,this.fConfiguration.getNormalizedMaxSQLLength());

        return normalizedSQLString;
    }
    
    /**
     * Return the normalized SQL String associated with this statement 
     * if any, or null if there was no associated SQL String.
     */
    public static String getSQL(Object statement) {
        // The metric-name form is the default, and the execute timer builds metric paths from it.
        return getSQL(statement, true);
    }

    /**
     * Return the SQL String associated with this statement if any, or 
     * null if there was no associated SQL String. The string will be
     * normalized if "forMetricName" is true, otherwise it will be
     * normalized, but have white spaces (e.g. newline, tab) intact
     */
    public static String getSQL(Object statement, boolean forMetricName) {
        // A null statement returns null without touching the map.
        if (statement != null) {
            SQLAndTypeRecord record = (SQLAndTypeRecord)sRTStatementToSQLMap.get(statement);
            if (record != null) {
                if (forMetricName) {
                    return record.fSQLForMetricName;
                } else {
                    return record.fSQLForUserView;
                }
            }  else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Return the SQL String type associated with this statement if any, or null if
     * there was no available associated SQL String type.
     */
    public static String getSQLType(Object statement) {
        if (statement != null) {
            SQLAndTypeRecord record = (SQLAndTypeRecord)sRTStatementToSQLMap.get(statement);
            if (record != null) {
                return record.fType;
            }  else {
                return null;
            }
        } else {
            return null;
        }
    }

    /** A  simple struct class to hold the SQL and its type */ 
    private final static class SQLAndTypeRecord {
        /**
         * Normalized SQL used in metric paths.
         */
        public String fSQLForMetricName;
        /**
         * Normalized SQL that keeps newlines and tabs, used for blame display.
         */
        public String fSQLForUserView;
        /**
         * A value from sRTStatementTypeMap, such as "Dynamic".
         */
        public String fType;

        public SQLAndTypeRecord(String sqlForMetricName, String sqlForUserView, String type) {
            this.fSQLForMetricName = sqlForMetricName;
            this.fSQLForUserView   = sqlForUserView;
            this.fType             = type;
        }
    }
}
