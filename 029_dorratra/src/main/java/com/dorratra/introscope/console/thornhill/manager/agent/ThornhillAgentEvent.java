/*
 * Describes a change to an agent for listeners: every constructor hands the superclass the value
 * 1010 and the event ID, plus whichever of agent, current and previous intrinsics it received, and
 * two constructors also keep a metric or a metric path. The typed getters read the superclass's
 * stored ID, state and gizmo and cast them, so a caller must pick the getter whose type matches
 * what the event was built with.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.spec.server.id.ESEAgentID;

public class ThornhillAgentEvent extends ThornhillGizmoEvent
{

    private static final long serialVersionUID = 1681775235622673219L;
    
    /**
     * Set only by the ThornhillMetric constructor; null for events built any other way.
     */
    private ThornhillMetric fThornhillAttribute;
    /**
     * Set only by the ThornhillMetricPath constructor, so at most one of these two fields is
     * non-null.
     */
    private ThornhillMetricPath fThornhillMetricPath;

    public ThornhillAgentEvent( int eventID )
    {
        super( 1010, eventID );
    }

    public ThornhillAgentEvent( int eventID, ThornhillAgent thornhillAgent )
    {
        super( 1010, eventID, thornhillAgent );
    }

    public ThornhillAgentEvent( int eventId, ThornhillAgent thornhillAgent, ESEAgentIntrinsics agentIntrinsics )
    {
        super( 1010, eventId, thornhillAgent, agentIntrinsics );
    }

    /**
     * The three four-argument constructors differ only in the last parameter's type, so a bare
     * null in that position does not compile without a cast.
     */
    public ThornhillAgentEvent( int eventId, ThornhillAgent thornhillAgent, ESEAgentIntrinsics agentIntrinsics,
            ThornhillMetric thornhillAttribute )
    {
        super( 1010, eventId, thornhillAgent, agentIntrinsics );
        fThornhillAttribute = thornhillAttribute;
    }

    public ThornhillAgentEvent( int eventId, ThornhillAgent thornhillAgent, ESEAgentIntrinsics agentIntrinsics,
            ThornhillMetricPath metricPath )
    {
        super( 1010, eventId, thornhillAgent, agentIntrinsics );
        fThornhillMetricPath = metricPath;
    }

    public ThornhillAgentEvent( int eventId, ThornhillAgent thornhillAgent, ESEAgentIntrinsics agentIntrinsics,
            ESEAgentIntrinsics oldAgentIntrinsics )
    {
        super( 1010, eventId, thornhillAgent, agentIntrinsics,
                oldAgentIntrinsics );
    }
    
    public ESEAgentID getAgentID()
    {
    	return (ESEAgentID)getGizmoID();
    }

    public ESEAgentIntrinsics getCurrentESEAgentIntrinsics()
    {
        return (ESEAgentIntrinsics) getCurrentState();
    }
    
    public ESEAgentIntrinsics getPreviousESEAgentIntrinsics()
    {
        return (ESEAgentIntrinsics) getPreviousState();
    }

    /**
     * Reads the same stored state as the agent and metric getters; only the cast differs, and a
     * mismatched type throws ClassCastException.
     */
    public ESEResourceIntrinsics getCurrentESEResourceIntrinsics()
    {
        return (ESEResourceIntrinsics) getCurrentState();
    }

    public ESEResourceIntrinsics getPreviousESEResourceIntrinsics()
    {
        // Checked only when assertions are enabled; otherwise any event ID reaches the cast.
        assert (getEventID() == 5019);
        return (ESEResourceIntrinsics) getPreviousState();
    }

    public MetricIntrinsics getCurrentESEMetricIntrinsics()
    {
        return (MetricIntrinsics) getCurrentState();
    }

    public MetricIntrinsics getPreviousESEMetricIntrinsics()
    {
        assert (getEventID() == 5016);
        return (MetricIntrinsics) getPreviousState();
    }

    public ThornhillAgent getThornhillAgent()
    {
        return (ThornhillAgent) getThornhillGizmo();
    }

    public ThornhillMetric getThornhillMetric()
    {
        return fThornhillAttribute;
    }
    
    public ThornhillMetricPath getThornhillMetricPath()
    {
    	return fThornhillMetricPath;
    }
}
