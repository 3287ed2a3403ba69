package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;
import com.dorratra.util.validate.ValidationException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class represents the object responsible on managing settings related with
 * the graph time series property filters.
 *
 * @see JPanel
 */
public abstract class AGraphTimeSeriesDataFilterPanel extends JPanel {
  private static final long serialVersionUID = 8361457155305312560L;
	/**
	 * Check box to enable the filter
	 */
	protected JCheckBox fEnableFilterCheckBox;
	/**
	 * Component where the filter values should be selected. This component can be
	 * a Combo with all the possible values to be selected or a Text field where 
	 * the user should type an specific value.
	 */
	protected JComponent fSelectionComponent;
	/**
	 * Label that indicates which filter is be set on the property.
	 */
	protected JLabel fFilterLabel;
	/**
	 * Filter attribute that holds the filter parameter returned as an object to respect 
	 * the filter style\type.
	 * */
	protected IGraphTimeSeriesFilterParameter fFilter;
	/**
	 * Builds an instance of this class using the parameters received and building the graphical 
	 * component.
	 * @param filter Object to that indicates the type of filter for this filter panel (e.g, Expression,
	 * Boolean, etc.).
	 */
	public AGraphTimeSeriesDataFilterPanel(IGraphTimeSeriesFilterParameter filter){
		// Must be set before buildUI, because buildUI reads the label from the filter. Subclass
		// buildUI overrides run here, before the subclass constructor body.
		fFilter = filter;
		buildUI();
	}
	/**
	 * @return The ID of the filter associated to this filter panel.  This is used to identify this 
	 * specific filter panel on the UI.
	 */
	public String getID(){
		return fFilter.getID();
	}
	/**
	 * Builds up the graphic user interface with the enabling check box and the filter label.
	 */
	protected void buildUI(){
		setLayout(new FlowLayout(FlowLayout.LEFT));
		// The action has no name, so the box shows no text; the accessible name set below
		// describes it instead.
		fEnableFilterCheckBox = new JCheckBox(new EnableFilterAction());
		fEnableFilterCheckBox.getAccessibleContext().setAccessibleName(fFilter.getLabel());
		add(fEnableFilterCheckBox);
		fFilterLabel = new JLabel(fFilter.getLabel() + ": ");
		add(fFilterLabel);
		// Starts disabled to match the unchecked box; setEnableFilter keeps the two in step
		// afterwards.
		fFilterLabel.setEnabled(false);
	}

	public boolean isFilterEnabled() {
		return fEnableFilterCheckBox.isSelected();
	}

	/**
	 * Enables\disables the check box that selects whether the filter
	 * should be available.
	 * @param v Flag to indicate whether the filter check box should be enabled.  If 
	 * set to be <i>"false"</i> the filter will be deactivated.
	 */
	public void setFilterEnabledCheckBoxEnabled(boolean v){
		// Disabling also clears the selection, so a disabled box never leaves the filter switched
		// on.
		fEnableFilterCheckBox.setEnabled(v);
		if (!v){
			fEnableFilterCheckBox.setSelected(false);
		}
		setEnableFilter();
	}
	/**
	 * Set whether the filter should be applied or not depending on the flag received to indicate it.
	 * @param v Flag to indicate whether the filter has to be applied or not.  If <i>"false"</i> the
	 * filter won't be applied, otherwise the value set will be used to filter the property associated 
	 * to this filter panel
	 */
	public void setFilterEnabledCheckBoxSelected(boolean v){
		// Selecting true also enables the box, while false only clears it. Calling
		// setSelected raises no ActionEvent, so the label and selection component are refreshed
		// through setEnableFilter.
		fEnableFilterCheckBox.setSelected(v);
		if (v){
			fEnableFilterCheckBox.setEnabled(true);
		}
		setEnableFilter();
	}

	public abstract void validateFilter() throws ValidationException;
	
	public abstract void setValue(Object v) throws GraphTimeSeriesDataFilterPanelException;
	
	/**
	 * Validation runs first so the returned filter holds the panel's current value. A
	 * ValidationException means nothing is returned.
	 */
	public IGraphTimeSeriesFilterParameter getFilter() throws ValidationException{
		//Setting up the Value for the filter according to the selection
		validateFilter();
		return fFilter;
	}
	protected void setEnableFilter(){
		// The null checks allow this to run before a subclass has created its selection component.
		if (fFilterLabel != null){
			fFilterLabel.setEnabled(fEnableFilterCheckBox.isSelected());
		}
		if (fSelectionComponent != null){
			fSelectionComponent.setEnabled(fEnableFilterCheckBox.isSelected());
		}
	}
	private class EnableFilterAction extends AbstractAction{
    private static final long serialVersionUID = 7919992552376063513L;

    public EnableFilterAction(){
		}
		
		public void actionPerformed(ActionEvent e){
			setEnableFilter();
		}
	}
}
