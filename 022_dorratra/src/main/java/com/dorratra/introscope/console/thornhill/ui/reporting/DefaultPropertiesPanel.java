/*
 * Display properties panel for the report defaults element. When the record is a
 * ReportDefaultsElement, the table shows its default display attributes instead of the passed
 * collection.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;

public class DefaultPropertiesPanel extends DisplayPropertiesPanel
{
	private static final long serialVersionUID = 1L;

	public DefaultPropertiesPanel(SmartReportGUI parent, IModuleFeedbackChannel moduleFeedback)
	{
		super(parent, moduleFeedback);
	}

    protected void updateModelFromElement(AElement rec, Collection attributes) 
    {
    	// instanceof is false for null, so a null record passes the given attributes through
    	// unchanged.
    	if (rec != null && rec instanceof ReportDefaultsElement) {
    		attributes =((ReportDefaultsElement)rec).getDefaultDisplayAttributes();
    	}
    	attributeTableModel.setElement(rec, attributes);
    }

	
}
