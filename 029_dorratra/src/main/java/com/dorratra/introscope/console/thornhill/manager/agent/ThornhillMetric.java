/*
 * Presents a metric to console code as a facade over a ThornhillMetricInternal: the shutoff,
 * data-availability, recording, specifier, action and change-notice methods each forward to that
 * internal object and return its result unchanged. The internal object is passed to the superclass
 * at construction and recovered through getInternal with a cast. Identity follows the internal
 * object too, since equals and hashCode both delegate to it, so two facades wrapping equal
 * internals act as one key in hash collections.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.IMetricSpecifierFactory;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillMetric extends AThornhillMetricFacade implements IShutoffStateOwner, IMetricSpecifierFactory,
        IAgentItem
{
    public ThornhillMetric( ThornhillMetricInternal thornhillMetric )
    {
        super( thornhillMetric );
    }

    /**
     * The cast holds for the object handed to the constructor; it is private so callers only ever
     * see the facade.
     */
    private ThornhillMetricInternal getThornhillMetric()
    {
        return (ThornhillMetricInternal) getInternal();
    }

    @Override
    public IExtendedAction getChangeShutoffStateAction()
    {
        return getThornhillMetric().getChangeShutoffStateAction();
    }

    @Override
    public boolean hasDataAvailable()
    {
        return getThornhillMetric().hasDataAvailable();
    }

    @Override
    public boolean isAncestorShutoff()
    {
        return getThornhillMetric().isAncestorShutoff();
    }

    @Override
    public boolean isKnownToCurrentAgent()
    {
        return getThornhillMetric().isKnownToCurrentAgent();
    }

    @Override
    public boolean isShutoff()
    {
        return getThornhillMetric().isShutoff();
    }

    @Override
    public boolean isShutoffContainer()
    {
        return getThornhillMetric().isShutoffContainer();
    }

    /**
     * Every checked exception from the internal call propagates as is; the facade has no state of
     * its own to leave half-changed.
     */
    @Override
    public void setShutoffState( boolean newShutoffState ) throws AgentShutoffException, AgentNotFoundException,
            MetricPathNotFoundException, MetricNotFoundException, ServerNotAvailableException, ESEPermissionException
    {
        getThornhillMetric().setShutoffState( newShutoffState );
    }

    @Override
    public boolean isShutoffSupported()
    {
        return getThornhillMetric().isShutoffSupported();
    }

    /**
     * Both the agent metric and the metric come from the internal object on each call; this facade
     * caches neither.
     */
    public AgentMetric getAgentMetric()
    {
        return getThornhillMetric().getAgentMetric();
    }

    public Metric getMetric()
    {
        return getThornhillMetric().getMetric();
    }

    public String getMetricURL()
    {
        return getThornhillMetric().getMetricURL();
    }

    @Override
    public OldMetricSpecifier getNewMetricSpecifier()
    {
        return getThornhillMetric().getNewMetricSpecifier();
    }

    @Override
    public ThornhillAgent getOwningThornhillAgent()
    {
        return getThornhillMetric().getOwningThornhillAgent();
    }

    public ThornhillMetricPath getParentMetricPath()
    {
        return getThornhillMetric().getParentMetricPath();
    }

    public IExtendedAction getToggleShutoffStateAction( IGenericServices genericServices, Component parentComponent )
    {
        return getThornhillMetric().getToggleShutoffStateAction( genericServices, parentComponent );
    }

    public IExtendedAction getPurgeMetricsAction()
    {
        return getThornhillMetric().getPurgeMetricsAction();
    }

    public boolean isEffectivelyShutoff()
    {
        return getThornhillMetric().isEffectivelyShutoff();
    }

    public boolean isRecording()
    {
        return getThornhillMetric().isRecording();
    }

    public boolean liveDataAvailable()
    {
        return getThornhillMetric().liveDataAvailable();
    }

    /**
     * Forwards the notice; the facade holds no shutoff flag of its own, so isEffectivelyShutoff
     * always asks the internal object.
     */
    public void noticeEffectiveShutoffChange( boolean newValue )
    {
        getThornhillMetric().noticeEffectiveShutoffChange( newValue );
    }

    public void noticeIntrinsicsChanged( MetricIntrinsics newMetricIntrinsics )
    {
        getThornhillMetric().noticeIntrinsicsChanged( newMetricIntrinsics );
    }

    /**
     * Two facades are equal when their underlying internal metrics are equal.
     */
    @Override
    public boolean equals( Object o )
    {
        // instanceof also rejects null, and accepts subclasses of ThornhillMetric, comparing their
        // internals the same way.
        if ( o instanceof ThornhillMetric )
        {
            ThornhillMetric that = (ThornhillMetric) o;
            return getThornhillMetric().equals( that.getThornhillMetric() );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Same delegate as equals, which keeps equal facades' hash codes equal as the hashCode
        // contract requires.
        return getThornhillMetric().hashCode();
    }

    @Override
    public String toString()
    {
        // getFullName is inherited from the facade base, so the printed form is whatever name it
        // reports.
        return getFullName();
    }
}
