package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.IMetricSpecifierFactory;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * Thornhill is the Enterprise Manager agent and metric object model layer.  It represents connected agents and their
 * associated metrics.
 * 
 * A ThornhillMetricPath is a node in the object model which represents a metric path for an agent at the Enterprise Manager.
 * 
 */
public class ThornhillMetricPath extends AThornhillMetricFacade implements IShutoffStateOwner, IMetricSpecifierFactory, IAgentNameSpecifierFactory, IAgentItem {

    /**
     * Only affects tooltips of this facade. It is not passed to the internal path and is not part
     * of equality.
     */
    private boolean fExtendedToolTip = false;

    public ThornhillMetricPath(final ThornhillMetricPathInternal internal) {
        super(internal);
    }

    public ThornhillMetricPathInternal getThornhillMetricPath() {
        // The constructor only accepts a ThornhillMetricPathInternal, so this cast holds as long
        // as getInternal returns the object passed to super.
        return (ThornhillMetricPathInternal) getInternal();
    }
    
    /**
     * Passes a new set of intrinsics to the internal metric path.
     * 
     * @param newMetricIntrinsics a new set of metric identifying intrinsics which replace the old
     */
    public void noticeIntrinsicsChanged(final ESEResourceIntrinsics newMetricIntrinsics) {
        // The facade keeps no intrinsics itself; the internal path holds and replaces them.
        getThornhillMetricPath().noticeIntrinsicsChanged(newMetricIntrinsics);
    }
    
    /**
     * @return a MetricPrefix object, the prefix of this path
     */
    public MetricPrefix getMetricPrefix() {
        return getThornhillMetricPath().getMetricPath();
    }

    /**
     * @return the agent and metric prefix as one object
     */
    public AgentMetricPrefix getAgentMetricPrefix() {
        return getThornhillMetricPath().getAgentMetricPrefix();
    }
    
    /**
     * @return an AgentName object, which is the name of the agent which owns this metric path (part of the overall agent/metric prefix)
     */
    public AgentName getAgentName() {
        return getThornhillMetricPath().getAgentName();
    }
    
    /**
     * @return the intersection of this agent and metric pattern as an agent metric specifier
     */
    public AgentMetricSpecifier getNewAgentMetricSpecifier() {
        return getThornhillMetricPath().getNewAgentMetricSpecifier();
    }

    /**
     * Implements the IAgentNameSpecifierFactory interface
     * 
     * @return an AgentNameSpecifierIgnoringDomain that's based on the agent name
     */
    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain() {
        // Built here from the owning agent's name as an exact match, unlike
        // getNewAgentNameSpecifierIgnoringDomain, which asks the internal path.
        return new MatchExactAgentNameSpecifier(getOwningThornhillAgent().getAgentName());
    }
    
    /**
     * Implements the IMetricSpecifierFactory interface
     * 
     * @return the equivalent Metric Specifier
     */
    public OldMetricSpecifier getNewMetricSpecifier() {
        return getThornhillMetricPath().getNewMetricSpecifier();
    }

    public AgentNameSpecifierIgnoringDomain getNewAgentNameSpecifierIgnoringDomain() {
        return getThornhillMetricPath().getAgentNameSpecifierIgnoringDomain();
    }

    public ThornhillAgent getOwningThornhillAgent() {
        return getThornhillMetricPath().getOwningThornhillAgent();
    }

    public ThornhillMetricPath getParentMetricPath() {
        return getThornhillMetricPath().getParentMetricPath();
    }
    
    public IExtendedAction getToggleShutoffStateAction(final IGenericServices genericServices, final Component parentComponent) {
        return getThornhillMetricPath().getToggleShutoffStateAction(genericServices, parentComponent);
    }

    public IExtendedAction getPurgeMetricsAction() {
        return getThornhillMetricPath().getPurgeMetricsAction();
    }

	/**
	 * True when this path or any ancestor is shut off. Both parts are read from the internal path
	 * on each call.
	 */
	public boolean isEffectivelyShutoff() {
		if (isShutoff() || isAncestorShutoff()){
    		return true;
    	}else{
    		return false;
    	}
	}

    public IExtendedAction getChangeShutoffStateAction() {
        return getThornhillMetricPath().getChangeShutoffStateAction();
    }

    public boolean hasDataAvailable() {
        return getThornhillMetricPath().hasDataAvailable();
    }

    public boolean isAncestorShutoff() {
        return getThornhillMetricPath().isAncestorShutoff();
    }

    public boolean isKnownToCurrentAgent() {
        return getThornhillMetricPath().isKnownToCurrentAgent();
    }
    
    public boolean isShutoff() {
        return getThornhillMetricPath().isShutoff();
    }

    public boolean isShutoffContainer() {
        return getThornhillMetricPath().isShutoffContainer();
    }

    public void setShutoffState(final boolean newShutoffState) throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, MetricNotFoundException, ServerNotAvailableException, ESEPermissionException {
        getThornhillMetricPath().setShutoffState(newShutoffState);
    }
    
    /**
     * Alert state changes are ignored for metric paths.
     */
    public void noticeAlertStatusChanged(final int newAlertState) {
    }

    public boolean isShutoffSupported() {
        return getThornhillMetricPath().isShutoffSupported();
    }

    public void setExtendedToolTip(final boolean value)
    {
    	fExtendedToolTip = value;
    }
    
    protected boolean isExtendedToolTip()
    {
    	return fExtendedToolTip;
    }
    
    /**
     * Equality and hashCode both go to the internal path. Two facades over equal internals are
     * therefore equal and hash alike, whatever their tooltip flag.
     */
    public boolean equals(final Object obj) {
    	if (obj instanceof ThornhillMetricPath) {
    		final ThornhillMetricPath path = (ThornhillMetricPath) obj;
    		return getThornhillMetricPath().equals(path.getThornhillMetricPath());
    	} else {
    		return false;
    	}
    }

    /**
     * Computes a hash code for this object
     * 
     * @return the hash code
     */
    public int hashCode() {
        return getThornhillMetricPath().hashCode();
    }
    
    /**
     * The full name doubles as the string form, so it is what appears wherever the path is
     * printed.
     */
    public String toString() {
        return getFullName();
    }
}
