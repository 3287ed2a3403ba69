/*
 * Turns a GraphQL tracer's metric name template into a concrete name: the {query} and {operation}
 * placeholders are filled from the WrapperNodejsGraphql attached to the invocation, then
 * GraphqlNameClamp may rename the query part to Default once its operation has reached the clamp.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsGraphql;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

/**
 * 
 * NameFormatter for Nodejs GraphQL tracers, fills in the query and operation
 * and applies the GraphQL metric clamp
 *
 */
public class NodejsGraphqlNameFormatter implements INameFormatter 
{
	/**
	 * Feedback channel handed to the clamp so it can log the limit-reached warning.
	 */
	private IModuleFeedbackChannel log;
	private static final String K_NODEJS_QUERY = "{query}";
	private static final String K_NODEJS_OPERATION = "{operation}";
	private static final String K_UNKNOWN_NODEJS_QUERY = "unknownQuery";
	private static final String K_UNKNOWN_NODEJS_OPERATION = "unknownOperation";
    
    public NodejsGraphqlNameFormatter(IAgent agent)
    {
    	log = agent.IAgent_getModuleFeedback();
    }
    
    public String INameFormatter_format(String name, InvocationData data) 
    {
        Assertion.wilyAssert(name != null);

		Assertion.wilyAssert(data != null);
		
		// The invocation object must be a WrapperNodejsGraphql or null; null yields unknownQuery
		// and unknownOperation, and any other type throws ClassCastException.
		String query = getQuery((WrapperNodejsGraphql)data.getInvocationObject());
		String operation = getOperation((WrapperNodejsGraphql)data.getInvocationObject());
		String formatted = name;
		
		// The query is substituted first, so "{operation}" text inside the query itself is also
		// replaced by the next step.
		if (formatted.indexOf(K_NODEJS_QUERY, 0) >= 0) 
		{
			formatted = StringUtils.replace(formatted, K_NODEJS_QUERY, query);
		}
		if (formatted.indexOf(K_NODEJS_OPERATION, 0) >= 0) 
		{
			formatted = StringUtils.replace(formatted, K_NODEJS_OPERATION, operation);
		}
		// The clamp runs on every formatted name and expects at least four '|'-separated parts.
		formatted = GraphqlNameClamp.buildFlowNameClampValidation(formatted, log, data);
		return formatted;
	}
	
	public static String getQuery(WrapperNodejsGraphql obj) 
	{
		// Sanity check
		if (null == obj) 
		{
			return K_UNKNOWN_NODEJS_QUERY;
		}
		return obj.getQuery();
	}
	
	public static String getOperation(WrapperNodejsGraphql obj) {
		// Sanity check
		if (null == obj) {
			return K_UNKNOWN_NODEJS_OPERATION;
		}
		return obj.getOperation();
	}
}
