package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesNumericalFilterParameter;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.validate.ValidationException;

import javax.swing.JTextField;

/**
 * This is a panel that is used to represent a numerical
 * filter in a GraphTimeSeriesDataFilterDialog.
*/
public class GraphTimeSeriesDataNumericalFilterPanel extends AGraphTimeSeriesDataFilterPanel {
	private static final long serialVersionUID = -910373182027910536L;
	
	public GraphTimeSeriesDataNumericalFilterPanel(AGraphTimeSeriesNumericalFilterParameter filter) {
		super(filter);
	}
	

	/**
	 * Build the UI for the numerical filter panel.
	 */
	protected void buildUI() {
		super.buildUI();
		
		// The field opens showing the filter's default value as text, 30 columns wide, and starts
		// disabled.
		fSelectionComponent = new JTextField(fFilter.getDefaultValue().toString(), 30);
		add(fSelectionComponent);
		fSelectionComponent.setEnabled(false);
	}


	  /**
		* Validate our filter.
		* @throws ValidationException if the underlying filter fails validation.
		*/
	public void validateFilter() throws ValidationException {
		// Validating also stores the typed text in the filter through setValue, so a later
		// getFilter sees the same value.
		String number = ((JTextField)fSelectionComponent).getText();
		fFilter.setValue(number);
		fFilter.IValidatable_validate();
	}

	  
	  /**
		* Set the value for this panel.  
		* 
		* @param value Should be a numerical value.
		* @throws GraphTimeSeriesDataFilterPanelException if the filter value is not of the correct type.
		*/
	public void setValue(Object value) throws GraphTimeSeriesDataFilterPanelException {
		// Only Number values are accepted. An Integer 5 is shown as "5", while a String "5" throws
		// the panel exception.
		if (!(value instanceof Number)) {
			throw new GraphTimeSeriesDataFilterPanelException(Messages.getString("GraphTimeSeriesDataNumericalFilterPanel.ValueTypeException_Log"));
		}
		((JTextField)fSelectionComponent).setText(((Number)value).toString());
	}

}
