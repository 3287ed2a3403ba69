package com.dorratra.introscope.console.thornhill.manager.bundle;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

/**
 * Bundle change event. Most constructors pass class ID 1011, the same value BundleManager passes
 * to its superclass.
 */
public class ThornhillBundleEvent extends ThornhillConstructEvent<ESEBundleDescriptor>
{
    private static final long serialVersionUID = -2375928410391401053L;

    /**
     * Constructor for an event describing 
     * rewinds.<br>
     * 
     * @param eventID 
     *            the subtype for the Bundle event
     */
    public ThornhillBundleEvent(int eventID) 
    {
        super(1011, eventID);
    }

    /**
     * Constructor for an event describing 
     * a change in some aspect of a bundle.<br>
     * 
     * @param eventID 
     *            the subtype for the bundle event
     * @param bundle
     *            the context bundle for the event 
     */
    public ThornhillBundleEvent(int eventID, ThornhillBundle bundle) 
    {
        super(1011, eventID, bundle);
    }

    /**
     * Constructor for modification events involving a 
     * single construct descriptor.<br>
     * 
     * @param eventID 
     *            the subtype for the bundle event
     * @param bundle 
     *            the context bundle for the event 
     * @param initialDescriptor 
     *            the descriptor corresponding to the 
     *            new construct
     */
    public ThornhillBundleEvent(int eventID, 
    							ThornhillBundle bundle, 
    							ESEBundleDescriptor initialDescriptor) 
    {
        super(1011, eventID, bundle, initialDescriptor);
    }
    
    /**
     * Constructor for modifications events involving two
     * construct descriptors, a present and a past.<br>
     * 
     * @param eventID 
     * 			  the subtype for the bundle event
     * @param actionable 
     *            the context bundle for the event
     * @param currentDescriptor 
     * 			  the present state of the construct
     * @param previousDescriptor 
     * 			  the previous state of the construct
     */
    public ThornhillBundleEvent(int eventID, 
								ThornhillBundle actionable,
								ESEBundleDescriptor currentDescriptor, 
								ESEBundleDescriptor previousDescriptor) 
    {
        super(1011, eventID, actionable, currentDescriptor, previousDescriptor);
    }
    
    /**
     * Event for a change in activation state only.
     */
    public ThornhillBundleEvent(int eventID, 
    							ThornhillBundle actionable,
								boolean currentActivationState,
								boolean previousActivationState) 
    {
        super(1011, eventID, actionable, currentActivationState, previousActivationState);
    }
 
    /**
     * These overloads take the class ID from the caller instead of using 1011.
     */
    public ThornhillBundleEvent(int classID, 
				int eventID, 
				ThornhillBundle localConstruct, 
				boolean currentActivationState,
				boolean previousActivationState) 
	{ 
		super(classID, eventID, localConstruct, currentActivationState, previousActivationState);
	}

	public ThornhillBundleEvent(int classID, 
				int eventID, 
				ThornhillBundle localConstruct, 
				boolean currentActivationState,
				boolean previousActivationState,
				boolean currentEditableState,
				boolean previousEditableState) 
	{ 
		super(classID, eventID, localConstruct, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}
	
	/**
	 * This overload passes class ID 1011. BundleManager's activation-and-editable
	 * allocator resolves to this constructor.
	 */
	public ThornhillBundleEvent(int eventID,
					     ThornhillBundle feature,
					     boolean currentActivationState,
					     boolean previousActivationState,
					     boolean currentEditableState,
					     boolean previousEditableState)
	{
	    super(1011, eventID, feature,currentActivationState,
	            previousActivationState,currentEditableState, previousEditableState);
	}
    
	
	/**
	 * These casts assume the event was built with a ThornhillBundle and bundle descriptors, as
	 * every constructor above requires.
	 */
	public ESEModuleID getModuleID() {
	    return (ESEModuleID) super.getConstructID();
	}
	
	public ESEBundleDescriptor getCurrentESEBundleDescriptor() {
		return super.getCurrentESEDescriptor();
	}
	
	public ESEBundleDescriptor getPreviousESEBundleDescriptor() {
		return super.getPreviousESEDescriptor();
	}
	
	public ThornhillBundle getThornhillBundle() {
		return (ThornhillBundle) super.getThornhillConstruct();
	}
}
