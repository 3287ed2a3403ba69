package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.sql.Statement;

/**
 * maps all result sets created from one statement onto the SQL that was used
 * to create the result set, always recording the type as dynamic SQL
 */
public final class ResultSetToDynamicSQLMappingTracer
	extends ResultSetToSQLMappingTracer
{

	public ResultSetToDynamicSQLMappingTracer(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}


	/**
	 * Every mapped result set is typed as dynamic SQL, whatever the class of the statement. The
	 * type is never null, so finishTrace never drops a record for a missing type.
	 */
	protected String getCreationSQLType(Statement statement)
	{
	    return KSQLMetricNameConstants.kDynamicSQLString;
	}

}
