package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.validate.ValidationException;

/**
 * This graph filter parameter is for general purpose filtering on some attribute of the
 * data points, chosen from a set of possible parameters.
 */
public abstract class AGraphTimeSeriesSelectionFilterParameter implements IGraphTimeSeriesFilterParameter {

	/**
	 * The Parameters that are possible in the selection
	 */
	protected Object[] fParameters;
	
	/**
	 * The selected parameter
	 */
	protected Object fSelected;
	
	@Override
	public String getStringValue() {
		return fSelected.toString();
	}

	@Override
	public Object getValue() {
		return fSelected;
	}
	
	/**
	 * @return The index of the selected parameter
	 */
	public int getSelectedIndex() {
		
		// Returns the first index whose entry equals the selection, or -1 when nothing is set or
		// the selection is not in the list.
		if(fParameters == null || fSelected == null) {
			return -1;
		} else {
			
			for(int x=0; x < fParameters.length; x++) {
				if(fParameters[x].equals(fSelected)) {
					return x;
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Sets the selected index
	 * 
	 * @param index The Selected Index to set
	 */
	public void setSelectedIndex(int index) {
		
		// Out-of-range indexes, including the -1 from getSelectedIndex, leave the selection
		// unchanged. fParameters must be set before calling.
		if(index < 0 || index >= fParameters.length) {
			//do nothing, out of bounds
		} else {
			fSelected = fParameters[index];
		}
	}

	@Override
	public void setValue(Object v) {
		setSelected(v);
	}

	/**
	 * Sets the selected parameter
	 * 
	 * @param parameter The parameter that is to be selected.
	 */
	public void setSelected(Object parameter) {
		
		// Stores the list's own entry rather than the argument. If several entries are equal, the
		// last one wins, and no match keeps the previous selection. Entries must not be null.
		for(int x=0; x < fParameters.length; x++) {
			if(fParameters[x].equals(parameter)) {
				fSelected = fParameters[x];
			}
		}
	}

	/**
	 * @return The possible parameters for this selection
	 */
	public Object[] getParameters() {
		// Returns the array itself, so changes made by callers affect this parameter.
		return fParameters;
	}

	/**
	 * Validate this parameter at the default validation level
	 * 
	 * @throws ValidationException If this parameter does not pass validation
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}

	/**
	 * Validate this parameter, with the specified validation constraint flags
	 * 
	 * @param validationConstraintFlags The Validation Constraint Flags
	 * @throws ValidationException If this parameter does not pass validation
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		
	}
}
