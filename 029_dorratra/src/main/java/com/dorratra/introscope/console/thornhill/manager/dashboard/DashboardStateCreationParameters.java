/*
 * Carries what is needed to create a new dashboard: the base class holds the name, activation
 * flag, update flags and owning bundle under the dashboard item type, and this class adds the
 * DashboardState. IConstructCreationParameters_getConcreteDescriptor combines both into an
 * ESEDashboardDescriptor, taking the layout from the DashboardState and the module ID from the
 * owning bundle.
 */
package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.DashboardState;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/*
 * Provides creation parameters for a dashboard
 * 
 */
public class DashboardStateCreationParameters extends ABundledConstructCreationParameters<ESEDashboardDescriptor>
{
    /**
     * Stored by reference and read only when the descriptor is built, so changes to the state made
     * before then are picked up.
     */
    private DashboardState fDashboardState;
    
    public DashboardStateCreationParameters(String localConstructName, 
											boolean initiallyActive,
											int updateBitFlags,
											ThornhillBundle owningBundle,
                                            DashboardState dashboardState)
    {
        super(localConstructName, initiallyActive, updateBitFlags, owningBundle, DashboardItemType.kDashboardItemType);
        fDashboardState = dashboardState;
    }
    
    public ESEDashboardDescriptor IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException,
                                                                                              BadlyFormedNameException
    {
        // The name is wrapped in a LocalizedStringMap, and the grid point is split into separate x
        // and y arguments after height and width; the owning bundle must be set, since its module
        // ID is read here.
        return new ESEDashboardDescriptor( new LocalizedStringMap(getName()),
                                           getInitiallyActive(),
                                           getThornhillBundle().getModuleID(),
                                           getDashboardState().getWidgetList(),
                                           getDashboardState().getHeight(),
                                           getDashboardState().getWidth(),
                                           getDashboardState().getGrid().x,
                                           getDashboardState().getGrid().y);
    }
    
    public DashboardState getDashboardState()
    {
        return fDashboardState;
    }
}
