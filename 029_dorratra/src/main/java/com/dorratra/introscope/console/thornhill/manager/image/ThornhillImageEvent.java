/*
 * Event object for image constructs. Every constructor fixes the first superclass argument to
 * 1019, the code ImageManager also passes to its base, and forwards the remaining arguments
 * unchanged. The getters narrow the inherited accessors to image-specific types.
 */
package com.dorratra.introscope.console.thornhill.manager.image;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.id.ESEImageID;

public class ThornhillImageEvent extends ThornhillConstructEvent<ESEImageDescriptor> {

	/**
	 * Changing this value makes events serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 6818424759033903970L;
	
	/**
	 * Type-only form, which ImageManager uses for manager events and rewind-finished events.
	 */
	public ThornhillImageEvent(int eventID) {
		super(1019, eventID);
	}
	
	public ThornhillImageEvent(int eventID, ThornhillImage source) {
		super(1019, eventID, source);
	}
	
	public ThornhillImageEvent(int eventID, ThornhillImage source, ESEImageDescriptor initialImageDescriptor) {
		super(1019, eventID, source, initialImageDescriptor);
	}

    /**
     * Reached from ImageManager's allocateTypedConstructEvent overload that passes current and
     * previous descriptors.
     */
    public ThornhillImageEvent(int type, ThornhillImage source, ESEImageDescriptor currentESEDescriptor,
			ESEImageDescriptor previousESEDescriptor) {
		super(1019, type, source, currentESEDescriptor, previousESEDescriptor);
	}

	public ThornhillImageEvent(int type, ThornhillImage source, boolean currentActivationState, boolean previousActivationState) {
		super(1019, type, source, currentActivationState, previousActivationState);
	}
	
	public ThornhillImageEvent(int type, ThornhillImage source, boolean currentActivationState, boolean previousActivationState,
      boolean currentEditableState, boolean previousEditableState) {
		super(1019, type, source, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}

	public ESEImageID getImageID() {
		return (ESEImageID) getConstructID();
	}
	
	public ESEImageDescriptor getCurrentESEImageDescriptor() {
		return getCurrentESEDescriptor();
	}
	
	public ESEImageDescriptor getPreviousESEImageDescriptor() {
		return getPreviousESEDescriptor();
	}

	public ThornhillImage getThornhillImage() {
		// Constructors that take a source accept only ThornhillImage, so the cast holds for events
		// built through them.
		return (ThornhillImage) getThornhillConstruct();
	}
}
