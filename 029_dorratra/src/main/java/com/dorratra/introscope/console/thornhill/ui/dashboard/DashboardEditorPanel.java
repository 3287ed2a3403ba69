/*
 * Edits a dashboard in a vertical layout, with the shared bundled-construct fields on top and a
 * dashboard-specific subpanel below. Loading a descriptor fills the shared fields first and then
 * the subpanel. Saving combines the subpanel's descriptor with the bootstrap descriptor into one
 * composite. Restoring saved state reloads the subpanel from the construct's current descriptor,
 * and teardown releases the subpanel before the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;

import java.util.Map;

/**
 * UI for the Dashboard Editor Panel.
 *
 */
public class DashboardEditorPanel
    extends AReversibleBundledConstructEditor<ESEDashboardDescriptor> 
{

    private static final long serialVersionUID = 3878430616212565568L;
    
    private ThornhillDashboard fDashboard;
    
    private DashboardEditorSubpanel fDashboardEditorSubpanel;
    
    
    public DashboardEditorPanel(IGenericServices genericServices,
	    ThornhillUserInterface thornhillUI, ThornhillDashboard dashboard) {
        
        super(genericServices, thornhillUI, dashboard);

        fDashboard = dashboard;
        
        // The components are built before finishSetup, so the subpanel field is already set when
        // setup completes.
        initUI();
        
        finishSetup();
    }
    
    private void initUI() {
        setLayout(new SimpleVerticalLayout(1));
        
        initBundledConstructEditorSharedUI();
        
        // The subpanel gets the same dashboard and is the only holder of dashboard-specific
        // editing state.
        fDashboardEditorSubpanel = new DashboardEditorSubpanel(
                getGenericServices(), getThornhillUserInterface(), fDashboard);
        add(fDashboardEditorSubpanel);
    }
    
    
    /**
     * Delegates to the dashboard-specific state setter.
     */
    protected void setEntireStateFromDescriptor(ESEDashboardDescriptor 
            dashboardDescriptor) 
   {
        setEntireStateFromDashboardDescriptor(dashboardDescriptor);
    }
    
    /**
     * Sets entire state from the given dashboardDescriptor.
     */
    private void setEntireStateFromDashboardDescriptor(
            ESEDashboardDescriptor dashboardDescriptor) 
    {
        super.setEntireStateFromBundledDescriptor(dashboardDescriptor);
        
        // The shared fields are applied first, then the subpanel receives the same descriptor.
        fDashboardEditorSubpanel.setDescriptor(dashboardDescriptor);
    }
    
    protected ESEDashboardDescriptor getDescriptorFromState()
             throws ConstructNotFoundException, 
                    BadlyFormedNameException, 
                    ESEDescriptorException
    {
        // Descriptor or name errors raised by the subpanel propagate unchanged to the caller.
        ESEDashboardDescriptor dashboardDescriptor = 
            getDashboardDescriptorFromState();
        ESEBootstrapDescriptor bootstrapDescriptor = 
            getESEBootstrapDescriptor();
        
        // The returned descriptor is new, built from the bootstrap part and the subpanel's
        // dashboard part.
        ESEDashboardDescriptor compositeDescriptor = 
            new ESEDashboardDescriptor(bootstrapDescriptor, dashboardDescriptor);
        
        return compositeDescriptor;
    }
    

    private ESEDashboardDescriptor getDashboardDescriptorFromState()
    throws ConstructNotFoundException, 
           BadlyFormedNameException,
           ESEDescriptorException
    {
        return fDashboardEditorSubpanel.getDescriptor();
    }
    
    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
        super.IStateSaver_restoreState(stateContainer, keyPrefix);
        
        // After the superclass restore, the subpanel is overwritten with the construct's current
        // descriptor.
        ESEDashboardDescriptor
        dashboardDescriptor = getThornhillConstruct().getCurrentESEDescriptor();
        
        fDashboardEditorSubpanel.setDescriptor(dashboardDescriptor);
    }
    
    public void tearDownEditorPanelSync() {
    	// The subpanel is torn down and cleared before the superclass teardown; any later call
    	// that uses it, such as loading or reading a descriptor, would hit a NullPointerException.
    	fDashboardEditorSubpanel.teardown();
    	fDashboardEditorSubpanel = null;
    	super.tearDownEditorPanelSync();
    }
    
}
