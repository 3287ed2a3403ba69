package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to track the execution of SQL commands for blame
 * tracing. The class extends the ancestor class in order to add the
 * current timeslice to the blame stack.
 */
public class ExecuteCommandTracer extends BlamePointTracer
{
    /**
     * The configuration object for this instance.
     */
    private final SQLAgentConfiguration fConfiguration;

    /**
     * Map from command type to tracer type (for blame component purposes).
     */
    private static final Map sTTKeyLookup = new HashMap();

    // Initialize the map for tracer type keys.
    static
    {
        // Keys are command types. The values become the blame component type.
        sTTKeyLookup.put("Dynamic", "Dynamic SQL");
        sTTKeyLookup.put("Prepared", "Prepared SQL");
        sTTKeyLookup.put("Stored Procedures", "Stored Procedure SQL");
        sTTKeyLookup.put("Table Access", "Database Table");
    }

    /**
     * Constructor for this tracer.
     */
    public ExecuteCommandTracer(IAgent agent, AttributeListing parameters,
                                ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }

    /**
     * This method adds a component to the blame stack in order to indicate
     * that a SQL command is executed in the given time slice.
     */
    protected void addComponentToBlameStack(String blatherScript, InvocationData data)
    {
        /*
         * If the blame tracing is not enabled, do nothing.
         */
        if (fConfiguration.shouldParticipateInBlame())
        {
            // The SQL shown is the user-view form, which falls back to "Unknown SQL".
            String sqlType = getTTKey(data);

            String sql = DatabaseNameFormatter.getNormalizedSQLForUserView(getModuleFeedback(), data, 
                fConfiguration.getNormalizedMaxSQLLength());
            ComponentTracer componentTracer = getComponentTracer();
            IBlameStack stack = data.getStack(componentTracer, true);
            componentTracer.addComponent(stack, blatherScript, sqlType, sql);
        }
    }

    /**
     * Get the blame component type key.
     */
    private String getTTKey(InvocationData data)
    {
        // getCommandType() always returns "Unknown", which has no entry in sTTKeyLookup, so this
        // resolves to "SQL".
        String commandType = DatabaseNameFormatter.getCommandType();
        String key = (String) sTTKeyLookup.get(commandType);

        if (key == null)
        {
            key = "SQL";
        }

        return key;
    }

    /**
     * This method removes a component from the blame stack in order to indicate
     * that a SQL command is not executed anymore for this time slice.
     */
    protected void removeComponentFromBlameStack(String normalizedSQL, InvocationData data)
    {
        /*
         * If the blame tracing is not enabled, do nothing.
         */
        if (fConfiguration.shouldParticipateInBlame())
        {
            // Adding and removing check the same setting, so they stay paired as long as it does
            // not change between the two calls.
            ComponentTracer componentTracer = getComponentTracer();
            IBlameStack stack = data.getStack(componentTracer, false);
            componentTracer.removeComponent(stack, normalizedSQL);
        }
    }
}
