package com.dorratra.introscope.console.thornhill.manager.mapentity;

import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.domain.IDomain;

public class ThornhillMapEntity<I extends AESEEntityID, T extends AEntityDescriptor> extends AThornhillContainableConstruct<T> {

    /**
     * Package-private, so only same-package code such as MapEntityManager can create one;
     * IThornhillMapEntityListener.class is passed as this construct's listener type.
     */
    ThornhillMapEntity(MapEntityManager entityManager, I remoteEntity, T initialState) {
        super(entityManager, remoteEntity, initialState, IThornhillMapEntityListener.class);
    }

    public MapEntityManager getOwningMapEntityManager() {
        return (MapEntityManager) getOwningBundledManager();
    }

    public I getMapEntityID() {
        return (I) getConstructID();
    }

    public T getCurrentMapEntityDescriptor() {
        return getCurrentESEDescriptor();
    }

    @Override
    public IConstructEventListener createTypedEventListener(IConstructEventListener listener) {
        return new MapEntityEventHandler(listener);
    }

    @Override
    protected String getEffectivelyActiveEditableImageKey() {
        return "EffectivelyActiveEditableMetricGroupImage";
    }

    @Override
    protected String getEffectivelyActiveUneditableImageKey() {
        return "EffectivelyActiveUneditableMetricGroupImage";
    }

    @Override
    protected String getEffectivelyInactiveEditableImageKey() {
        return "EffectivelyInactiveEditableMetricGroupImage";
    }

    @Override
    protected String getEffectivelyInactiveUneditableImageKey() {
        return "EffectivelyInactiveUneditableMetricGroupImage";
    }

    @Override
    public IDomain[] getDomainsReferencedExternalToBundle() {
        return null;
    }

    @Override
    protected String getInvalidImageKey() {
        return "InvalidMetricGroupImage";
    }
}
