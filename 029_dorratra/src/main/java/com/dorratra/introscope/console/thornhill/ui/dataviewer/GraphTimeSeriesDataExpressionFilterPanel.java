/*
 * Expression filter panel that adds a 30-column text field seeded with the parameter's default
 * value. Typed text is copied into the parameter only when validateFilter runs, so the parameter
 * lags the field until then.
 */
package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesExpressionFilterParameter;
import com.dorratra.util.validate.ValidationException;

import javax.swing.JTextField;

public class GraphTimeSeriesDataExpressionFilterPanel extends AGraphTimeSeriesDataFilterPanel{
  private static final long serialVersionUID = 2804259166813093796L;

	public GraphTimeSeriesDataExpressionFilterPanel(AGraphTimeSeriesExpressionFilterParameter filter){
		super(filter);
	}
	@Override
  protected void buildUI(){
		super.buildUI();
		// Runs during the superclass constructor and calls toString on the default value, so that
		// value must be non-null.
		fSelectionComponent = new JTextField(fFilter.getDefaultValue().toString(),30);
		add(fSelectionComponent);
		fSelectionComponent.setEnabled(false);
	}
	@Override
  public void validateFilter() throws ValidationException{
		String expression = ((JTextField)fSelectionComponent).getText();
		// getFilter calls validateFilter, so reading the filter pushes the current text into it
		// before validating.
		fFilter.setValue(expression);
		fFilter.IValidatable_validate();
	}
	/**
	 * Changes only the text field; the parameter picks up the text at the next validateFilter
	 * call.
	 */
	@Override
  public void setValue(Object v) throws GraphTimeSeriesDataFilterPanelException{
		((JTextField)fSelectionComponent).setText(v.toString());
	}
}
