package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;

/**
 * A connection name formatter is a very simple name formatter. All it
 * does is pass the invocation object and feedback instance to the database
 * name formatter. The formatter validates the invocation object and retrieves
 * the database name from it.
 */
public class ConnectionNameFormatter extends DatabaseNameFormatter
{
    /**
     * Constructor.
     */
    public ConnectionNameFormatter(IAgent agent)
    {
        super(agent);
    }

    /**
     * Get the connection object from the invocation object, which is
     * assumed to be a connection object.
     */
    protected Connection getConnection(IModuleFeedbackChannel feedback, Object tracedObject)
    {
        // The cast throws ClassCastException for any other object. getDatabaseName catches it and
        // falls back to "Unknown Driver".
        return (Connection) tracedObject;
    }


	/** Overriding the super to ignore the caching of Key. **/
	public Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData invocationData) {
		return null;
	}

}
