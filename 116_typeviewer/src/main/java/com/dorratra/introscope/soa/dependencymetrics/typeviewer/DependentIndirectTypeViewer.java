/*
 * Type viewer whose panel shows the dependent indirect listing. When the dependent-indirect
 * setting is enabled, the constructor builds a controller for kTVType_Dependency_Indirect, and
 * displayItem places the controller's panel in the center of a border layout. When the setting is
 * disabled, displayItem adds a message panel with the disabled notice instead. isSupported lets
 * the factory's "webservices" flag accept any item; otherwise it checks the setting and the
 * helper.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class DependentIndirectTypeViewer extends ATypeViewer implements IDependencyMetricConstants
{
	private JPanel fPanel;

	private TypeViewerHelper fHelper;

	private DependencyMetricTVController fDependentIndirectTVController;
	
	private DependencyMetricTVHelper fDependencyMetricTVHelper;
	
	private IModuleFeedbackChannel fLogger;
	
	private DependencyMetricTVProperties fProps;
	
	private Map fWidgetProp;

	/**
	 * Leaves helpers, logger and properties null; with an empty map and null fProps, isSupported
	 * returns false.
	 */
	public DependentIndirectTypeViewer()
	{
		fPanel = new JPanel(new BorderLayout());
		fWidgetProp = new HashMap();
	}

	public DependentIndirectTypeViewer(IUserInterfaceServices a_uiServices, IGenericServices a_genericServices, Map map)
	{
		setTabOrder(4.0f);
		fHelper = new TypeViewerHelper(a_uiServices, a_genericServices,this);
		fDependencyMetricTVHelper = new DependencyMetricTVHelper(fHelper);
		fLogger= fHelper.getFeedback();
		fPanel = new JPanel(new BorderLayout());
		// Copies the caller's map, so later changes to it do not affect isSupported.
		fWidgetProp = new HashMap(map);
		fProps = fDependencyMetricTVHelper.getDependencyMetricTVProperties();
		// The controller exists only when the setting was enabled at construction; teardown checks
		// for null to match.
		if(fProps.isDependentIndirectTVEnable())
		{
			fDependentIndirectTVController = new DependencyMetricTVController(fDependencyMetricTVHelper, kTVType_Dependency_Indirect);
		}
		fLogger.debug(Messages.getString("DependentIndirectTypeViewer.TypeViewerInstantiationMsg_Log"));
	}

	public void displayItem(IThornhillItem a_item, HistoricalQueryRange a_range) throws ConnectionException
	{
		if(fProps.isDependentIndirectTVEnable())
		{
			// The controller loads the item and range first, then its panel is added at the
			// center.
			fDependentIndirectTVController.displayItem(a_item, a_range);
			fPanel.add(fDependentIndirectTVController.getDependencyTVPanel(), BorderLayout.CENTER);
		}
		else
			fPanel.add(fDependencyMetricTVHelper.getMessagePanel(kMostDependentDisabledErrorMessage));
	}

	public void reset()
	{
	}

	public Component getComponent()
	{
		return fPanel;
	}

	public void teardown()
	{
		if (fDependentIndirectTVController != null)
			fDependentIndirectTVController.teardown();
	}

	public String getName()
	{
		return kTypeViewer_Dependency_Indirect;
	}
	
    public boolean isSupported(IThornhillItem item) 
    {	    	  
		// The factory flag wins over everything else: "Y" in any letter case accepts the item even
		// when the setting is disabled.
		if((fWidgetProp != null && fWidgetProp.get("webservices")!=null && fWidgetProp.get("webservices").toString().equalsIgnoreCase("Y")))
		{
			fLogger.debug(Messages.getString("DependentIndirectTypeViewer.DashboardInstantiationMsg_Log"));   			
			return true;
		} 
    	// Without the flag, the item is accepted only when properties are loaded, the setting is
    	// enabled and the helper accepts the node.
    	if(fProps!=null && fProps.isDependentIndirectTVEnable() && fDependencyMetricTVHelper.isSupportedNode(item))
    		return true;
		else
		    return false;
    }	
}
