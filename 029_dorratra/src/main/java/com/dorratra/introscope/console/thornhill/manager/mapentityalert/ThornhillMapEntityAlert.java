package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityUtils;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;

public class ThornhillMapEntityAlert<I extends AESETriageMapAlertID, T extends ATriageMapAlertDescriptor>
       extends AThornhillContainableConstruct<T> {
    
    /**
     * Package-private, so only same-package code such as MapEntityAlertManager can create one.
     */
    ThornhillMapEntityAlert(MapEntityAlertManager entityManager, I remoteEntity, T initialState) {
        super(entityManager, remoteEntity, initialState, IThornhillMapEntityAlertListener.class);
    }

    public MapEntityAlertManager getOwningMapEntityManager() {
        return (MapEntityAlertManager) getOwningBundledManager();
    }

    public I getMapEntityAlertID() {
        return (I) getConstructID();
    }

    public T getCurrentMapEntityAlertDescriptor() {
        return getCurrentESEDescriptor();
    }

    @Override
    public IConstructEventListener createTypedEventListener(IConstructEventListener listener) {
        return new MapEntityAlertEventHandler(listener);
    }

    @Override
    protected String getEffectivelyActiveEditableImageKey() {
        return "EffectivelyActiveEditableTriageMapAlertImage";
    }

    @Override
    protected String getEffectivelyActiveUneditableImageKey() {
        return "EffectivelyActiveUneditableTriageMapAlertImage";
    }

    @Override
    protected String getEffectivelyInactiveEditableImageKey() {
        return "EffectivelyInactiveEditableTriageMapAlertImage";
    }

    @Override
    protected String getEffectivelyInactiveUneditableImageKey() {
        return "EffectivelyInactiveUneditableTriageMapAlertImage";
    }

    /**
     * Returns null, not an empty array, so callers must check for null before iterating.
     */
    @Override
    public IDomain[] getDomainsReferencedExternalToBundle() {
        return null;
    }

    @Override
    protected String getInvalidImageKey() {
        return "InvalidTriageMapAlertImage";
    }
    
    /**
     * The path URL is parsed into an AgentMetricPrefix and turned into an entity name, and any
     * exception there falls back to getName(). The descriptor lookup sits outside the try, so a
     * failure while reading it still propagates.
     */
    @Override
    public String getDisplayName(){
    	String metricURL = getCurrentMapEntityAlertDescriptor().getPathURL();
		String displayName ;
		try {
			AgentMetricPrefix agentPrefix = AgentMetricPrefix.getAgentMetricPrefix(metricURL);
			displayName = AppMapEntityUtils.getEntityNameFromMetricPrefix( agentPrefix );
		}catch(Exception e){
			displayName = getName() ;
		}
		return displayName ;
    }
}
