/*
 * Boolean filter panel that adds a two-entry combo box after the inherited check box and label,
 * and keeps the filter parameter's value in step with the combo. Index 0 stands for TRUE and index
 * 1 for FALSE in both setValue and the item listener, matching the array order built in buildUI. A
 * choice reaches the parameter only through the listener, whether the user makes it or setValue
 * does.
 */
package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesBooleanFilterParameter;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.validate.ValidationException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class GraphTimeSeriesDataBooleanFilterPanel extends AGraphTimeSeriesDataFilterPanel{
  private static final long serialVersionUID = 7150117655606205833L;

	public GraphTimeSeriesDataBooleanFilterPanel(AGraphTimeSeriesBooleanFilterParameter filter){
		super(filter);
	}
	/**
	 * Runs from the superclass constructor. The combo starts disabled to match the unchecked box,
	 * and setEnableFilter toggles it later.
	 */
	protected void buildUI(){
		super.buildUI();
		// The combo selects TRUE as soon as it is built, before the listener is added, so the
		// parameter is not set until the selection changes.
		fSelectionComponent = new JComboBox<Boolean>(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
		((JComboBox<Boolean>) fSelectionComponent).addItemListener(new SelectionFilterItemListener());
		add(fSelectionComponent);
		fSelectionComponent.setEnabled(false);
	}
	public void validateFilter() throws ValidationException {
		// Validates only the parameter, whose value the listener has already written.
		fFilter.IValidatable_validate();
	}
	public void setValue(Object v) throws GraphTimeSeriesDataFilterPanelException{
		// A null argument also fails this check and raises the exception.
		if (!(v instanceof Boolean)){
			throw new GraphTimeSeriesDataFilterPanelException(Messages.getString("GraphTimeSeriesDataBooleanFilterPanel.ValueTypeException_Log"));
		}
		Boolean val = (Boolean)v;
		if (val){
			((JComboBox<Boolean>)fSelectionComponent).setSelectedIndex(0);
		}else{
			((JComboBox<Boolean>)fSelectionComponent).setSelectedIndex(1);
		}
	}
	private class SelectionFilterItemListener implements ItemListener{

		public void itemStateChanged(ItemEvent e){
			// A change fires DESELECTED for the old entry as well, and those events are ignored so
			// the parameter is set once.
			if (e.getStateChange() == ItemEvent.SELECTED){
				int index = ((JComboBox<Boolean>)fSelectionComponent).getSelectedIndex();
				if (index == 0){
					((AGraphTimeSeriesBooleanFilterParameter)fFilter).setValue(Boolean.TRUE);
				}else{
					((AGraphTimeSeriesBooleanFilterParameter)fFilter).setValue(Boolean.FALSE);
				}
			}
		}
		
	}
}
