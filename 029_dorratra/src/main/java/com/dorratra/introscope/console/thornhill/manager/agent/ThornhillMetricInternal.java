package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.server.ThornhillServerConnection;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullOneWayExtendedAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A class which represents a metric in the object model of Thornhill and the Enterprise Manager.  It is an internal representation,
 * which may be wrapped by the ThornhillMetric class.
 */
public final class ThornhillMetricInternal extends AManagedThornhillItem implements KThornhillConsoleStringsKeys,IShutoffStateOwner{
    
	
	private MetricIntrinsics fMetricIntrinsics;
	private final ThornhillAgent fAgent;
    private final ThornhillMetricPath fParentMetricPath;

    /**
     * Constructor
     * 
     * @param anAgent the agent which owns this metric
     * @param parentMetricPath the parent path of this metric
     * @param metric the metric
     */
    public ThornhillMetricInternal(
    		final ThornhillAgent anAgent,    		
    		final ThornhillMetricPath parentMetricPath, 
    		final Metric metric) {
    	// A metric built from a plain Metric starts in the has-data state.
    	this(anAgent, 
    		 parentMetricPath, 
    		 new MetricIntrinsics(metric.getAgentName(), metric.getAgentMetric(),
                 ESEMetricReportingStateEnumeration.kHasDataState, false));
    }
    
    /**
     * Constructor
     * 
     * @param anAgent the agent which owns this metric
     * @param parentMetricPath the parent path of this metric
     * @param metricIntrinsics the intrinsics of this metric
     */
    public ThornhillMetricInternal(
    		final ThornhillAgent anAgent,
    		final ThornhillMetricPath parentMetricPath,
    		final MetricIntrinsics metricIntrinsics) {
    	fAgent = anAgent;
    	fMetricIntrinsics = metricIntrinsics;
        fParentMetricPath = parentMetricPath;
    }
    
    /**
     * A new wrapper is made on every call, so two calls never return the same object.
     */
    public ThornhillMetric getFacade() {
        return new ThornhillMetric(this);
    }
    
    /**
     * Always false, so getImageKey never returns the recording image.
     */
    public boolean isRecording() {
        return false;
        
    }
    
    /**
     * @return true if live data is available for this metric
     */
    public boolean liveDataAvailable() {
        return fMetricIntrinsics.hasDataAvailable();
    }
    
    /**
     * 
     * @return true if this metric or any of its ancestors is shutoff
     */
    public boolean isEffectivelyShutoff(){
    	// Walks up through the parent paths on every call; nothing is cached.
    	if (isShutoff() || isAncestorShutoff()){
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
     * implementation of IShutoffStateOwner
     * @return true if the agent supports shutoff
     */
    public boolean isShutoffSupported(){
        // Whether shutoff is supported is decided by the owning agent's current intrinsics, not by
        // the metric.
        return getOwningThornhillAgent().getCurrentESEAgentIntrinsics().supportsShutoff();
    }
    
    /**
     * @return true if this metric is shutoff
     */
	public boolean isShutoff() {
		return fMetricIntrinsics.isShutoff();
	}

	/**
	 * @return true if the shutoff state of any of its ancestors is shutoff
	 */
    public boolean isAncestorShutoff(){
        // A null parent means the metric sits at the top of the path tree, with no ancestor that
        // could be shut off.
        if (fParentMetricPath == null) return false;
        return fParentMetricPath.isEffectivelyShutoff();
    }
    
    /**
     * @return true if data is available for this metric
     */
    public boolean hasDataAvailable() {
        return fMetricIntrinsics.hasDataAvailable();
    }
    
    /**
     * @return false if this metric is not currently known to the agent
     */
    public boolean isKnownToCurrentAgent() {
        return fMetricIntrinsics.isKnownToCurrentAgent();
    }

    /**
     * ThornhillMetrics are always leaf nodes, and thus can never be a shutoff container.
     */
    public boolean isShutoffContainer() {
        return false;
    }
   
    /**
     * Change the shutoff state of this metric.
     * 
     * @param newShutoffState true for shutoff
     */
    public void setShutoffState(final boolean newShutoffState) 
    	throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, 
    			MetricNotFoundException, ServerNotAvailableException, ESEPermissionException {
        // Only sends the request through the agent. fMetricIntrinsics is not touched here, so
        // isShutoff keeps its old value until new intrinsics are passed to
        // noticeIntrinsicsChanged.
        fAgent.setMetricShutoffState(getMetric(), newShutoffState);
    }
    
    public IExtendedAction getChangeShutoffStateAction() 
    {
    	CompoundExtendedAction shutoffAction = new CompoundExtendedAction();
    	shutoffAction.addExtendedAction(new ChangeShutoffStateAction(this));
        // The agent's shutoff-supported check is attached as a passive member next to the change
        // action.
        shutoffAction.addPassiveExtendedAction(
        		getOwningThornhillAgent().getEnforceShutoffSupportedAction());
	return (IExtendedAction)shutoffAction;
    }

    public IExtendedAction getToggleShutoffStateAction(final IGenericServices genericServices, final Component parentComponent) {
        // The permission check is made with this metric as the target of a metric shutoff.
        final Activity shutoffAct = new Activity(Activity.kMetricShutoff, this);
    	
        return ChangeShutoffStateAction.getToggleShutoffStateAction(this,
                genericServices,
                parentComponent,
                getOwningThornhillAgent().getAgentDomainEnforcePermissionsAction(shutoffAct),
                getOwningThornhillAgent().getEnforceShutoffSupportedAction());
    }
    
    public IExtendedAction getPurgeMetricsAction() 
    {
		// The name is truncated with a limit of 35 and the localized marker before it is placed in
		// the action name.
		final String truncatedMetricName = 
				getTruncatedName(35,getOwningThornhillAgent().getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));

		final CompoundExtendedAction purgeMetricsAction = new CompoundExtendedAction(
				getOwningThornhillAgent().getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"FormattedAgentManagerUserInterfacePurgeMetricsActionName",
						truncatedMetricName));
        
        // The steps are added in this order: permission for this metric, connection to the agent,
        // the not-reporting check, and the purge itself last.
        final Activity activity = new Activity(Activity.kPurgeMetrics, this);
        purgeMetricsAction.addExtendedAction(
        		getOwningThornhillAgent().getAgentDomainEnforcePermissionsAction(activity));

        purgeMetricsAction.addExtendedAction(getOwningThornhillAgent().getEnforceConnectedAction());
        purgeMetricsAction.addExtendedAction(this.getEnforceNotReportingAction());
        purgeMetricsAction.addExtendedAction(new PurgeMetricsAction());
        
		return (IExtendedAction)purgeMetricsAction;
    }

    private class PurgeMetricsAction extends AOneWayExtendedAction {
    	
    	private static final long serialVersionUID = -4961573515669460125L;
    	
    	public void doTriggerAction(final ActionEvent actionEvent) 
			throws ExtendedActionException {
			try
			{
				getOwningThornhillAgent().purgeMetric(getMetric());
			}
			catch (Exception exception)
			{
				// Any failure of the purge, checked or unchecked, is rethrown as an
				// ExtendedActionException with localized text.
				throwExtendedActionExceptionFromGenericException(
						getOwningThornhillAgent().getStringLocalizer(), 
						exception);
			}
		}
	}

    private IExtendedAction getEnforceNotReportingAction() {
        return new EnforceNotReportingAction();
    }
    
    private class EnforceNotReportingAction extends NullOneWayExtendedAction {
		private static final long serialVersionUID = 9212451258059692366L;
		
		private final MetricReportingListener fMetricReportingListener;

    	public EnforceNotReportingAction() {
            // The purge step is enabled only while the current agent no longer knows the metric.
            // The state is set here so it is right before any change event arrives.
            setEnabled(!ThornhillMetricInternal.this.isKnownToCurrentAgent());
            fMetricReportingListener = new MetricReportingListener();
            // Listen to the metric, not to this action
            ThornhillMetricInternal.this.addPropertyChangeListener(fMetricReportingListener);
        }

        /**
         * Must run when the action is discarded. Otherwise the metric keeps this listener, and
         * through it the action, for as long as the metric lives.
         */
        public void doTearDown() {
            ThornhillMetricInternal.this.removePropertyChangeListener(fMetricReportingListener);
        }
    	
        private class MetricReportingListener implements PropertyChangeListener {
        	public void propertyChange(final PropertyChangeEvent changeEvent) {
        		// Any property change on the metric recomputes the enabled state, including the
        		// mass MetricIntrinsics event. The property name is not checked.
        		EnforceNotReportingAction.this.setEnabled(!ThornhillMetricInternal.this.isKnownToCurrentAgent());
        	}
        }
    }
    
	/**
	 * Replaces the metric intrinsics and fires notifications of the changes to all listeners.
	 * 
	 * @param newMetricIntrinsics a new set of metric identifying intrinsics which replace the old
	 */
	public void noticeIntrinsicsChanged(final MetricIntrinsics newMetricIntrinsics) {
		// The field is replaced before any event fires, so listeners that read back through the
		// getters already see the new intrinsics.
		MetricIntrinsics oldMetricIntrinsics = fMetricIntrinsics;
		fMetricIntrinsics = newMetricIntrinsics;
		
    	//Fire a mass notification of the intrinsic change.
    	firePropertyChange("MetricIntrinsics", oldMetricIntrinsics, newMetricIntrinsics);

        // Each boolean event fires only when that flag actually differs between the old and the
        // new intrinsics.
        if(oldMetricIntrinsics.hasDataAvailable() != newMetricIntrinsics.hasDataAvailable()) {
            fireBooleanPropertyChange(
                    "DataAvailable",
                    newMetricIntrinsics.hasDataAvailable());
        }

        // EffectivelyRecordingToDatabase follows the data-available flag, so it fires together
        // with DataAvailable and carries the same value.
        if(oldMetricIntrinsics.hasDataAvailable() != newMetricIntrinsics.hasDataAvailable()) {
            fireBooleanPropertyChange(
                    "EffectivelyRecordingToDatabase",
                    newMetricIntrinsics.hasDataAvailable());

        }
        
        if(oldMetricIntrinsics.isKnownToCurrentAgent() != newMetricIntrinsics.isKnownToCurrentAgent()) {
            fireBooleanPropertyChange(
                    "KnownToCurrentAgent",
                    newMetricIntrinsics.isKnownToCurrentAgent());
        }
	}
	
    /**
     * Notifies listeners of a change in the effective shutoff state of this metric.
     * 
     * @param effectivelyShutoff The new effective shutoff state.
     */
    public void noticeEffectiveShutoffChange(final boolean effectivelyShutoff) {
        // The state is passed on without being compared to the previous one here.
        fireBooleanPropertyChange("EffectiveShutoff", effectivelyShutoff);
    }

    protected ThornhillServerConnection getServerConnection() throws ServerNotAvailableException {
		return getOwningThornhillAgent().getOwningAgentManager().getServerConnection();
	}

	protected AThornhillConsoleManager getOwningManager() {
		return getOwningThornhillAgent().getOwningAgentManager();
	}
	
	public AgentMetric getAgentMetric() {
		return fMetricIntrinsics.getAgentMetric();
	}
    
	public Metric getMetric() {
		return fMetricIntrinsics.getMetric();
	}

	/**
	 * @return the metric path
	 */
	public String getMetricURL() {
		return getMetric().getMetricUrl();
	}

	public ThornhillAgent getOwningThornhillAgent() {
		return fAgent;
	}

	public ThornhillMetricPath getParentMetricPath() {
		return fParentMetricPath;
	}
	
	/**
	 * Creates an "old metric specifier" for this metric.
	 * 
	 * @return the metric specifier, or one that matches nothing if the name is badly formed
	 */
	public OldMetricSpecifier getNewMetricSpecifier() {
		try{
			return new OldMetricSpecifier(getMetric(), true, true, false, false);
		}catch (BadlyFormedNameException e){
			// A badly formed name falls back to a specifier that matches nothing, so no exception
			// reaches the caller.
			return OldMetricSpecifier.getMatchNoneMetricSpecifier();
		}
	}
	
	/**
	 * @return the id of the agent
	 */
	public AESEGizmoID getESEGizmoID() {
		return getOwningThornhillAgent().getAgentID();
	}

	/**
	 * Two agent/metric nodes are equal if the agent and metric are both equal.
	 * 
	 * @param object The other object to test
	 * @return true if the objects are equivalent
	 */
	public boolean equals(final Object object) {
		// Equality uses only the owning agent and the metric. Intrinsics and parent path are
		// ignored, so a metric stays equal to itself across reporting-state changes.
		if (object == this) {
			return true;
		} else if (object instanceof ThornhillMetricInternal) {
			final ThornhillMetricInternal metric = (ThornhillMetricInternal) object;
			if (fAgent.equals(metric.fAgent)) {
				if(fMetricIntrinsics.getMetric().equals(metric.fMetricIntrinsics.getMetric())){
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Computes a hash code for this object
	 * 
	 * @return the hash code
	 */
	public int hashCode()
	{
		return super.hashCode();
	}

    public ItemType getType() {
        return MetricItemType.kMetricItemType;
    }

    public int getItemType() {
        return getType().getTypeCookie();
    }
    
    public String getImageKey() {
        // Shutoff of this metric or any ancestor, or missing data, always gives a not-reporting
        // image. Being known to the current agent only picks the connected or not-connected
        // variant.
        if(isAncestorShutoff() || isShutoff() || hasDataAvailable() == false) {
            if(isKnownToCurrentAgent()) {
                return "Not_Reporting_Connected_Not_Recording_Metric_Image";
            } else {
                return "Not_Reporting_Not_Connected_Not_Recording_Metric_Image";
            }
        } else {
            if(isKnownToCurrentAgent()) {
                if(isRecording()) {
                    return "Reporting_Connected_Recording_Metric_Image";
                } else {
                    return "Reporting_Connected_Not_Recording_Metric_Image";
                }
            } else {
                return "Reporting_Not_Connected_Not_Recording_Metric_Image";
            }
        }
    }

    public String getSimpleName() {
    	return getMetric().getName();
    }

    public String getFullName() {
        final NexusManager nexus = getOwningThornhillAgent().getOwningAgentManager().getNexusManager();
    	// Whether the domain appears in the name follows the nexus manager's display setting.
    	if(nexus.shouldShowDomains()) {
    		return getMetric().getMetricUrlWithSimpleDomain(getOwningManager().getStringLocalizer());
    	} else {
    		return getMetric().getMetricUrlWithoutDomain();
    	}
    }
    
    public boolean isValid() {
        try {
            // An invalid agent makes every metric of it invalid. Otherwise the metric must still
            // be found through the agent, and MetricNotFoundException counts as not found.
            if(!fAgent.isValid()) {
                return false;
            } else if(fAgent.findThornhillMetricFromPartalMetric(getAgentMetric()) != null) {
                return true;
            } else {
                return false;
            }
        } catch(MetricNotFoundException exception) {
            return false;
        }
    }

	public String getToolTipText(final String fontName) {
        return ToolTipFactory.getIndentedFormattedToolTipText(fontName, getMetric().getMetricUrl(), "|:");
    }
}
