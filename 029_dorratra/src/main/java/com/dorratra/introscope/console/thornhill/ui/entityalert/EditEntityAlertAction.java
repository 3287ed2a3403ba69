/*
 * Menu action whose label is the localized edit-alert text filled in with the entity name taken
 * from the metric path. The UI, the parent component and the path are passed on to
 * AEditEntityAlertAction.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

import java.awt.Component;

public class EditEntityAlertAction extends AEditEntityAlertAction 
{
	private static final long serialVersionUID = -3837253890385676923L;
	
	public EditEntityAlertAction(ThornhillUserInterface pUI, Component pParent, ThornhillMetricPath pMetricPath)
	{
		super(Messages.getString("MapObjectContextualMenuProvider.EditAlert",
				AppMapEntityUtils.getEntityNameFromMetricPath(pMetricPath)), 
				pUI, pParent, pMetricPath);
	}
	
	
}
