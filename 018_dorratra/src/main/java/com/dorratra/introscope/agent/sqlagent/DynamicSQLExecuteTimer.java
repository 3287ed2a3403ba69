package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class is used by the dynamic SQL agent to generate a name for a dynamic
 * SQL timer.
 */
public final class DynamicSQLExecuteTimer extends SQLExecuteTimer
{
    /* The cache key for the normalized SQL, which should be used for dynamic queries. */
    public static final String kNormalizedDynamicSQLCacheKey =
        "com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache";

    private final SQLAgentConfiguration fConfiguration;

    /**
     * Constructor for the dynamic SQL execute timer.
     * 
     * @param agent the introscope agent
     * @param parameters tracer parameters
     * @param probe probe identification
     * @param sampleTracedObject sample traced object
     */
    public DynamicSQLExecuteTimer(IAgent agent, AttributeListing parameters,
                                  ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }

    /**
     * Get the SQL subtype "Dynamic".
     */
    protected String getSQLSubtype(InvocationData data)
    {
        return "Dynamic";
    }

    /**
     * Get the SQL normalized text.
     */
    protected String getNormalizedSQL(InvocationData data)
    {
        // Use the cached normalized SQL, else normalize the SQL passed as first parameter
        String normalizedSQL = (String) data.get(kNormalizedDynamicSQLCacheKey);
        // The key string equals DatabaseNameFormatter.kNormalizedDynamicSQLCacheKey, so a value
        // computed by either class is reused by the other within one invocation.
        if (normalizedSQL == null)
        {
            // Get the raw SQL for normalization
            String rawSQL = (String) data.getInvocationParameterAsObject(0);
            // A null SQL argument is normalized as the literal text "null" rather than failing.
            if (rawSQL == null)
            {
                rawSQL = "null";
            }
            // Normalize the SQL for tracing
            normalizedSQL = StatementNormalizer.normalizeSQL(rawSQL, fConfiguration.getNormalizedMaxSQLLength());
            // put the generated normalized SQL on the cache
            data.put(kNormalizedDynamicSQLCacheKey, normalizedSQL);
        }
        return normalizedSQL;
    }

    /**
     * Create the name for this SQL timer.
     */
    protected String createMetricPath(InvocationData data)
    {
        String method = getProbeIdentification().getProbeMethodName();
        String normalizedSQL = getNormalizedSQL(data);

        StringBuffer sb = new StringBuffer(200);

        // The path is JDBC|SQL|Dynamic|<method subtype>|<normalized SQL>. A method with no map
        // entry appends "null" as its subtype.
        sb.append("JDBC|SQL");
        sb.append("|");
        sb.append(getSQLSubtype(data));
        sb.append("|");
        sb.append(sMethodToSQLSubtypeMap.get(method));
        sb.append("|");
        sb.append(normalizedSQL);

        return sb.toString();
    }
}
