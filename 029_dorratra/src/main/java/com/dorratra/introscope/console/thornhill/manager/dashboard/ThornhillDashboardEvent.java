/*
 * Dashboard-specific event produced by DashboardManager's allocation hooks. Each constructor
 * forwards to ThornhillConstructEvent with 1003 as the first argument, the same value
 * DashboardManager gives its base class, plus whatever payload the change needs: nothing, the
 * dashboard, descriptors, or activation and editable flags. The getters cast or rename the
 * inherited accessors to dashboard types.
 */
package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;

/**
 * Event generated from the {@link DashboardManager}.
 *
 */
public class ThornhillDashboardEvent extends ThornhillConstructEvent<ESEDashboardDescriptor>
{
	private static final long serialVersionUID = -1025327187423677778L;
	
    /**
     * Used to construct events which are manager-related, but not specific to a single child construct.
     * 
     * @param eventType the event identifier
     */
    public ThornhillDashboardEvent(int eventType)
    {
        // Manager-level form that names no dashboard.
        super(1003, eventType);
    }

	public ThornhillDashboardEvent(int eventType, ThornhillDashboard thornhillDashboard)
	{
		super(1003, eventType, thornhillDashboard);
	}

	public ThornhillDashboardEvent(int eventType, ThornhillDashboard thornhillDashboard, ESEDashboardDescriptor descriptor)
	{
		super(1003, eventType, thornhillDashboard, descriptor);
	}
    
	public ThornhillDashboardEvent(int eventType, ThornhillDashboard thornhillDashboard, ESEDashboardDescriptor currentDescriptor, ESEDashboardDescriptor previousDescriptor)
	{
		// Carries both descriptors so listeners can compare the state before and after a change.
		super(1003, eventType, thornhillDashboard, currentDescriptor, previousDescriptor);		
	}
    
	public ThornhillDashboardEvent(int eventType, ThornhillDashboard thornhillDashboard, boolean currentActivationState, boolean previousActivationState)
	{
		super(1003, eventType, thornhillDashboard, currentActivationState, previousActivationState);
	}

	/**
	 * Constructor that handles having both activation and editable state changes.
	 */
	public ThornhillDashboardEvent(int eventType, ThornhillDashboard thornhillDashboard,
									boolean currentActivationState, boolean previousActivationState,
									boolean currentEditableState, boolean previousEditableState)
	{
		// Used when one change flips both activation and editability, so listeners get all four
		// flags in one event.
		super(1003, eventType, thornhillDashboard, currentActivationState, previousActivationState, 
				currentEditableState, previousEditableState);
	}

    public ESEDashboardID getDashboardID()
    {
        // The cast throws ClassCastException if the inherited construct ID is of another ID type.
        return (ESEDashboardID)getConstructID();
    }
    
    public ESEDashboardDescriptor getCurrentESEDashboardDescriptor()
    {
        return getCurrentESEDescriptor();
    }
    
    public ESEDashboardDescriptor getPreviousESEDashboardDescriptor()
    {
        // Filled only by the constructor that takes both a current and a previous descriptor.
        return getPreviousESEDescriptor();
    }
    
	public ThornhillDashboard getThornhillDashboard()
	{
		// Casts the inherited construct back to the dashboard given to the constructor.
		return (ThornhillDashboard)getThornhillConstruct();
	}
}
