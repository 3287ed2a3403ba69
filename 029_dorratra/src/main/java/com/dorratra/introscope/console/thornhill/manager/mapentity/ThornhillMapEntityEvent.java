/*
 * Event about a ThornhillMapEntity that carries AEntityDescriptor values. Each constructor passes
 * the same fixed first argument, 1023, to ThornhillConstructEvent and picks a base overload by
 * payload: the event ID alone, the entity, an initial descriptor, a current and previous
 * descriptor pair, or activation and editable state pairs. The getters narrow the base-class
 * values to map entity types.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentity;

import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

public class ThornhillMapEntityEvent extends ThornhillConstructEvent<AEntityDescriptor> {
	private static final long serialVersionUID = 1L;

	public ThornhillMapEntityEvent(int eventID) {
		super(1023, eventID);
	}

    public ThornhillMapEntityEvent(int eventID,
                                   ThornhillMapEntity entity) {
        super(1023, eventID, entity);
    }

    public ThornhillMapEntityEvent(int eventID,
                                   ThornhillMapEntity entity,
                                   AEntityDescriptor initialDescriptor) {
        super(1023, eventID, entity, initialDescriptor);
    }

    public ThornhillMapEntityEvent(int eventID,
                                   ThornhillMapEntity entity,
                                   AEntityDescriptor currentDescriptor,
                                   AEntityDescriptor previousDescriptor) {
        super(1023, eventID, entity, currentDescriptor, previousDescriptor);
    }

    public ThornhillMapEntityEvent(int eventID,
                                   ThornhillMapEntity entity,
                                   boolean currentActivationState,
                                   boolean previousActivationState) {
        super(1023, eventID, entity, currentActivationState, previousActivationState);
    }

    /**
     * Carries both the activation pair and the editable pair, so a single event can report a
     * change in either state, or in both at once, for the same entity.
     */
    public ThornhillMapEntityEvent(int eventID,
                                   ThornhillMapEntity entity,
                                   boolean currentActivationState,
                                   boolean previousActivationState,
                                   boolean currentEditableState,
                                   boolean previousEditableState) {
        super(1023, eventID, entity,
              currentActivationState, previousActivationState, currentEditableState, previousEditableState);
    }

    /**
     * Throws ClassCastException if the construct ID is not an AESEEntityID; a null ID is returned
     * as null.
     */
    public AESEEntityID getEntityID() {
        return (AESEEntityID) getConstructID();
    }

    public AEntityDescriptor getCurrentEntityDescriptor() {
        return getCurrentESEDescriptor();
    }

    public AEntityDescriptor getPreviousEntityDescriptor() {
        return getPreviousESEDescriptor();
    }

    /**
     * Raw cast; throws ClassCastException if the event holds a construct that is not a
     * ThornhillMapEntity.
     */
    public ThornhillMapEntity getThornhillMapEntity() {
        return (ThornhillMapEntity) getThornhillConstruct();
    }
}
