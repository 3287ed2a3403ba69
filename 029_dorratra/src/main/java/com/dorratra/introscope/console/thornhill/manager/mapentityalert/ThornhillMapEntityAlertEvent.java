/*
 * Event about a ThornhillMapEntityAlert that carries ATriageMapAlertDescriptor values, built the
 * same way as the map entity event. Each constructor passes the fixed first argument 1023 to
 * ThornhillConstructEvent and picks the base overload by payload, from the event ID alone through
 * descriptor pairs to activation and editable state pairs. The getters narrow the base-class
 * values to alert types.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

public class ThornhillMapEntityAlertEvent extends ThornhillConstructEvent<ATriageMapAlertDescriptor> {
	private static final long serialVersionUID = 1L;

	public ThornhillMapEntityAlertEvent(int eventID) {
		super(1023, eventID);
	}

    public ThornhillMapEntityAlertEvent(int eventID,
                                        ThornhillMapEntityAlert entity) {
        super(1023, eventID, entity);
    }

    public ThornhillMapEntityAlertEvent(int eventID,
                                        ThornhillMapEntityAlert entity,
                                        ATriageMapAlertDescriptor initialDescriptor) {
        super(1023, eventID, entity, initialDescriptor);
    }

    /**
     * Takes the current descriptor first and the previous one second, and passes them to the base
     * class in that order.
     */
    public ThornhillMapEntityAlertEvent(int eventID,
                                        ThornhillMapEntityAlert entity,
                                        ATriageMapAlertDescriptor currentDescriptor,
                                        ATriageMapAlertDescriptor previousDescriptor) {
        super(1023, eventID, entity, currentDescriptor, previousDescriptor);
    }

    public ThornhillMapEntityAlertEvent(int eventID,
                                        ThornhillMapEntityAlert entity,
                                        boolean currentActivationState,
                                        boolean previousActivationState) {
        super(1023, eventID, entity, currentActivationState, previousActivationState);
    }

    public ThornhillMapEntityAlertEvent(int eventID,
                                        ThornhillMapEntityAlert entity,
                                        boolean currentActivationState,
                                        boolean previousActivationState,
                                        boolean currentEditableState,
                                        boolean previousEditableState) {
        super(1023, eventID, entity,
              currentActivationState, previousActivationState, currentEditableState, previousEditableState);
    }

    /**
     * Throws ClassCastException if the construct ID is not an AESETriageMapAlertID; null passes
     * through unchanged.
     */
    public AESETriageMapAlertID getEntityID() {
        return (AESETriageMapAlertID) getConstructID();
    }

    /**
     * Both descriptor getters are already typed by the base class's generic parameter, so no cast
     * is needed here.
     */
    public ATriageMapAlertDescriptor getCurrentEntityDescriptor() {
        return getCurrentESEDescriptor();
    }

    public ATriageMapAlertDescriptor getPreviousEntityDescriptor() {
        return getPreviousESEDescriptor();
    }

    /**
     * Raw cast to ThornhillMapEntityAlert; a construct of any other type throws
     * ClassCastException.
     */
    public ThornhillMapEntityAlert getThornhillMapEntityAlert() {
        return (ThornhillMapEntityAlert) getThornhillConstruct();
    }
}
