package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesDataManager;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.IGraphTimeSeriesDataProducer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A dialog to select which producers to listen to and how to filter data from
 * these producers.
 */
public class GraphTimeSeriesDataFilterDialog extends AValidatableProducingModalDialog implements IValidatable {
	private GraphTimeSeriesDataManager fGraphTimeSeriesDataManager;
	private IGraphTimeSeriesDataProducer[] fProducers;
	private JLabel fUsingDefaultOptionsLabel;
	private ProducerPanel [] fProducerPanels;
	private JComboBox fSubscriptionOptionsComboBox;
	private JPanel fProducersFilterPanel;
	private JPanel fProducersFilterSubPanel;
	private JCheckBox fViewDataFromAllProducersCheckBox;
	private JScrollPane fScrollPane;

	

	public GraphTimeSeriesDataFilterDialog(IGenericServices genericServices, GraphTimeSeriesDataManager graphTimeSeriesDataManager, Component parentComponent) {
		super(genericServices
			, parentComponent
			, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("GraphTimeSeriesDataFilterDialogWindowName"));
		fGraphTimeSeriesDataManager = graphTimeSeriesDataManager;
		// Arrays.sort reorders the returned array in place, ignoring case, so the producer panels
		// built from it appear in name order.
		fProducers = fGraphTimeSeriesDataManager.getProducers();
		Arrays.sort(fProducers, new ProducerNameComparator());
			
		buildUI();
	}

	
	
	/**
	 * Builds the dialog, then loads an earlier filter into it. The filter must not be null.
	 */
	public GraphTimeSeriesDataFilterDialog(IGenericServices genericServices, GraphTimeSeriesDataManager graphTimeSeriesDataManager, Component parentComponent, GraphTimeSeriesFilterContainer existingFilter) {
		super(genericServices
			, parentComponent
			, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("GraphTimeSeriesDataFilterDialogWindowName"));
			
		fGraphTimeSeriesDataManager = graphTimeSeriesDataManager;
		fProducers = fGraphTimeSeriesDataManager.getProducers();
		Arrays.sort(fProducers, new ProducerNameComparator());
		
		buildUI();
		// This must come after buildUI, because restoreState drives the combo box, checkboxes and
		// producer panels that buildUI creates.
		restoreState(existingFilter);
	}
	
	

	/**
	 * Build the UI for this dialog, including the UI necessary
	 * for each producer.
	 */
	private void buildUI() {
		JPanel content = new JPanel();
		content.setBorder(new EmptyBorder(5, 10, 5, 10));
		content.setLayout(new BorderLayout());

		JPanel subscriptionPanel = null;
		JPanel filterLabelPanel = null;
		subscriptionPanel = new JPanel(new BorderLayout());
		{
			String defaultOptions = getLocalizedString("GraphTimeSeriesDataFilterDialogDefaultOptions");
			String customOptions = getLocalizedString("GraphTimeSeriesDataFilterDialogCustomOptions");

			// The combo index also serves as the mode: 0 means default options and 1 means custom.
			// getProduction, validation, restoreState and the item listener all compare
			// getSelectedIndex against these values, so the item order must not change.
			IntegerItem [] operations = {
				  new IntegerItem(defaultOptions,0)
				, new IntegerItem(customOptions,1)
			};
			
			fSubscriptionOptionsComboBox = new JComboBox(operations);
			// The combo already holds index 0 when this listener is added, so construction raises
			// no event. The initial visibility is instead set by hand below and in the
			// numProducers check.
			fSubscriptionOptionsComboBox.addItemListener(new SubscriptionOptionsItemListener());
			subscriptionPanel.add(fSubscriptionOptionsComboBox, BorderLayout.CENTER);
			
			content.add(subscriptionPanel, BorderLayout.NORTH);
		}
		fUsingDefaultOptionsLabel = new JLabel(getLocalizedString("GraphTimeSeriesDataFilterDialogUsingDefaultOptions"));

		{
			// For each producer, create a ProducerPanel and add it to 
			// a subpanel .  The sub panel may be turned on and off
			// depending on whether the user wishes to take the default
			// behavior turned on and off.
			int numProducers = fProducers.length;
			fProducerPanels = new ProducerPanel [numProducers];
			fProducersFilterSubPanel = new JPanel(new GridLayout(numProducers, 1));
			
			for (int x = 0; x < numProducers; x++) {
				fProducerPanels[x] = new ProducerPanel(fProducers[x]);
				fProducersFilterSubPanel.add(fProducerPanels[x]);
			}
			
			fProducersFilterPanel = new JPanel(new BorderLayout());

			fViewDataFromAllProducersCheckBox = new JCheckBox(new SelectProducersAction(getLocalizedString("GraphTimeSeriesDataFilterDialogViewFromAll")));
			// A single producer (or none) gets no "view from all" checkbox.
			// SubscriptionOptionsItemListener applies the same rule of more than one producer.
			if (numProducers < 2) {
				fViewDataFromAllProducersCheckBox.setVisible(false);
			}
			
			filterLabelPanel = new JPanel(new BorderLayout());
			filterLabelPanel.add(fUsingDefaultOptionsLabel, BorderLayout.NORTH);
			filterLabelPanel.add(fViewDataFromAllProducersCheckBox, BorderLayout.SOUTH);
			
			fProducersFilterPanel.add(filterLabelPanel, BorderLayout.NORTH);
			fProducersFilterPanel.add(fProducersFilterSubPanel, BorderLayout.CENTER);

			fScrollPane = new JScrollPane(fProducersFilterPanel);
			content.add(fScrollPane, BorderLayout.CENTER);
		}
		{
			// Build the OK and Cancel buttons.
			JButton okButton = new JButton(getLocalizedString("OK"));
			// OK first validates the dialog through getValidatable(), which returns this dialog,
			// and accepts only if validation succeeds.
			okButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
			this.getRootPane().setDefaultButton(okButton);
			
			JButton cancelButton = new JButton(getLocalizedString("Cancel"));
			cancelButton.addActionListener(getCancelAction());
			
			subscriptionPanel  = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			subscriptionPanel.add(okButton);
			subscriptionPanel.add(cancelButton);
			content.add(subscriptionPanel, BorderLayout.SOUTH);
		}
		
		setContentPane(content);
		pack();
		setSize(getPreferredSize());
		// pack() runs while the producer panels are still visible, so the size leaves room for
		// them before calculateSize caps it.
		calculateSize();		
		
		// Hidden only after sizing, to match the default-options mode shown at index 0.
		fProducersFilterSubPanel.setVisible(false);		
		
	}
	

	/**
	 * Caluclate the size of the dialog.
	 */
	public void calculateSize() {
		int height = getSize().height;
		int width = getSize().width;
		boolean changed = false;
		if (height > getMaximumSize().height) {
			height = getMaximumSize().height;
			changed = true;
		}
		if (width > getMaximumSize().width) {
			width = getMaximumSize().width;
			changed = true;
		}
		if (changed) {
			setSize(new Dimension(width, height));
		}
		
	}
	

	/**
	 * Restore the state of this dialog from a previous filter.
	 * 
	 * @param filter An existing GraphTimeSeriesFilterContainer.
	 */
	private void restoreState(GraphTimeSeriesFilterContainer filter) {
		// Failure to restore from existing filters shouldn't leave matters worse than they
		// were.  So we'll catch exception thrown and print them for debug purposes.
		if (filter.isUsingDefaultOptions()) {
			fSubscriptionOptionsComboBox.setSelectedIndex(0);
		}
		else {
			fSubscriptionOptionsComboBox.setSelectedIndex(1);
		}

		// User wants to use the custom filters,
		// so we'll set the subscriptions.
		if (fSubscriptionOptionsComboBox.getSelectedIndex() == 1) {
			if (filter.isListeningToAllProducers()) {
				fViewDataFromAllProducersCheckBox.setSelected(true);
				// Small enhancement to disable selection of individual producers
				// so that user sees that because we are listening to all producers
				// we cannot uncheck them.
				for (int x = 0; x < fProducerPanels.length; x++) {
					fProducerPanels[x].setViewDataSelected(true);
					fProducerPanels[x].setViewDataEnabled(false);
				}
			}
			else {
				fViewDataFromAllProducersCheckBox.setSelected(false);
				// contains() matches producers by equals().
				ArrayList listeningProducers = new ArrayList(Arrays.asList(filter.getProducersToListen()));
				for (int x = 0; x < fProducerPanels.length; x++) {
					fProducerPanels[x].setViewDataEnabled(true);
					if (listeningProducers.contains(fProducerPanels[x].getGraphTimeSeriesDataProducer())) {
						fProducerPanels[x].setViewDataSelected(true);
					}
					else {
						fProducerPanels[x].setViewDataSelected(false);
					}
				}
			}
		}
		else {
			return;
		}
		// Ok, now we need to restore the previous states from any filters that are
		// enabled and select the correct filter in the producer panels.
		for (int x = 0; x < fProducerPanels.length; x++) {
			IGraphTimeSeriesDataProducer producer = fProducerPanels[x].getGraphTimeSeriesDataProducer();
			IGraphTimeSeriesFilterParameter[] parameters = filter.getFiltersForProducer(producer);
			// A producer with no saved filters (null or empty) keeps the filter panels as built.
			if (parameters != null && parameters.length > 0) {	
				fProducerPanels[x].restoreStateFromExistingFilters(parameters);
			}
		}
	}
	
	
	
	/**
	 * Override so that we don't get an overly long dialog if there are
	 * lots of data producers.
	 * 
	 * @return The maximum size for this dialog.
	 * 
	 */
	public Dimension getMaximumSize() {
		// This fixed 600x600 bound is what calculateSize clamps to.
		return new Dimension(600, 600);
	}
	

	/**
	 * Return a reference to the validatable for this dialog.
	 */
	protected IValidatable getValidatable() {
		return this;
	}

	
	/**
	 * Overridden method to return the Object production of whatever has been entered
	 * into these producers.
	 */
	public Object getProduction() {
		// Every path returns a KeyValuePair keyed "GraphTimeSeriesFilter".
		GraphTimeSeriesFilterContainer container = null;
		int selectedIndex = fSubscriptionOptionsComboBox.getSelectedIndex();
		// Use default behavior, meaning don't filter anything.
		if (selectedIndex == 0) {
			// Default mode yields a container built from an empty Metric array and true, whatever
			// the producer panels show.
			container = new GraphTimeSeriesFilterContainer(new Metric[] {}, true);
			return new KeyValuePair("GraphTimeSeriesFilter", container);
		}
		else {
			// This branch builds the no-argument container. The else branch lists each selected
			// producer explicitly, and the list is empty if none is selected.
			if (
					(fViewDataFromAllProducersCheckBox.isEnabled() && fViewDataFromAllProducersCheckBox.isSelected())
					||
					(!fViewDataFromAllProducersCheckBox.isEnabled() && fProducerPanels.length == 1 && fProducerPanels[0].isViewDataSelected())
			) {
				container = new GraphTimeSeriesFilterContainer();
			}
			else {
				ArrayList producerList = new ArrayList();
				for (int x = 0; x < fProducerPanels.length; x++) {
					if (fProducerPanels[x].isViewDataSelected()) {
						producerList.add(fProducerPanels[x].getGraphTimeSeriesDataProducer());
					}
				}
				IGraphTimeSeriesDataProducer [] producers = (IGraphTimeSeriesDataProducer[])producerList.toArray(new IGraphTimeSeriesDataProducer[] {});
				container = new GraphTimeSeriesFilterContainer(producers);
			}
			// Filters are attached only for producers whose view-data box is checked, and only
			// when at least one enabled filter produced a value.
			for (int x = 0; x < fProducerPanels.length; x++) {
				if (fProducerPanels[x].isViewDataSelected()) {
					IGraphTimeSeriesDataProducer producer = fProducerPanels[x].getGraphTimeSeriesDataProducer();
					IGraphTimeSeriesFilterParameter [] filters = fProducerPanels[x].getFilterParameters();
					if (filters.length > 0) {
						container.setFiltersForProducer(producer, filters);
					}
				}
			}
		}
		return new KeyValuePair("GraphTimeSeriesFilter", container);
	}
	
	
	/**
	 * Validate this item, with no constraints.
	 * @throws ValidationException
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}
		
	
	/**
	 * Validate the producer panels.
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		// This mirrors getProduction. Nothing is checked in default mode, and only the filters of
		// producers whose view-data box is checked are validated.
		int selectedIndex = fSubscriptionOptionsComboBox.getSelectedIndex();
		// Using default behavior, nothing to validate.
		if (selectedIndex == 0) {
			return;
		}
		
		if (fProducerPanels != null) {
			for (int x = 0; x < fProducerPanels.length; x++) {
				ProducerPanel producerPanel = fProducerPanels[x];
				if (producerPanel.isViewDataSelected()) {
					producerPanel.IValidatable_validate(validationConstraintFlags);
				}
			}
		}
	}
	
	

	public GraphTimeSeriesDataManager getGraphTimeSeriesDataManager() {
		return fGraphTimeSeriesDataManager;
	}

	
	/**
	 * Utility function to localize a string.
	 * @param key
	 * @return The localized string from the properites resource bundle.
	 */
	private String getLocalizedString(String key) {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}
	
	
	/**
	 * Utility function to format a localized string.
	 * @param key
	 * @param parameter
	 * @return The formatted localized string.
	 */
	private String getLocalizedString(String key, String parameter) {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(key, parameter);
	}





	/**
	 * A small utility class for use in the combo box.
	 */
	private class IntegerItem {
		private String fDisplayText;
		private int fValue;
		
		IntegerItem(String displayText, int value) {
			fDisplayText = displayText;
			fValue = value;
		}
		
		public int getValue() {
			return fValue;
		}
		
		public String toString() {
			return fDisplayText;
		}
	}
	

	/**
	 * An item listener that listens to selection for the
	 * default behavior/custom subscription jcombobox and sets the look
	 * of the dialog according to which option was selected.
	 */
	private class SubscriptionOptionsItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events are handled, so the DESELECTED event from the same change does
			// no extra work.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				int selectedIndex = fSubscriptionOptionsComboBox.getSelectedIndex();
				if (selectedIndex == 0) {
					fUsingDefaultOptionsLabel.setVisible(true);
					fProducersFilterSubPanel.setVisible(false);
					fViewDataFromAllProducersCheckBox.setVisible(false);
				}
				else {
					fUsingDefaultOptionsLabel.setVisible(false);
					fProducersFilterSubPanel.setVisible(true);
					// Same rule as in buildUI: the all-producers checkbox appears only with two or
					// more producers.
					fViewDataFromAllProducersCheckBox.setVisible(fProducers.length > 1);	
				}
			}
		}
		
	}
	

	/**
	 * A comparator that sorts by producer name.
	 */
	private class ProducerNameComparator implements Comparator {
		
		public int compare(Object o1, Object o2) {
			IGraphTimeSeriesDataProducer producer1 = (IGraphTimeSeriesDataProducer)o1;
			IGraphTimeSeriesDataProducer producer2 = (IGraphTimeSeriesDataProducer)o2;
			String name1 = producer1.getDataProducerName();
			String name2 = producer2.getDataProducerName();
			// The order ignores case. Both producers need a non-null name, or compareToIgnoreCase
			// throws.
			return name1.compareToIgnoreCase(name2);
		}
	
	}
	

	/**
	 * A class representing a producer panel.
	 */
	private class ProducerPanel extends JPanel implements IValidatable {
		private static final long serialVersionUID = 5617712343135294352L;
		
		private IGraphTimeSeriesDataProducer fGraphTimeSeriesDataProducer;
		private IGraphTimeSeriesFilterParameter [] fFilterParameters;
		private AGraphTimeSeriesDataFilterPanel [] fFilterParameterPanels;
		private JCheckBox fViewData;
		
		public ProducerPanel(IGraphTimeSeriesDataProducer producer) {
			super();
			
			fGraphTimeSeriesDataProducer = producer;
			fFilterParameters = fGraphTimeSeriesDataProducer.getFilterParameters();
			// One panel slot per filter parameter; buildUI keeps only the panels the helper returns.
			fFilterParameterPanels = new AGraphTimeSeriesDataFilterPanel[fFilterParameters.length];
			
			buildUI();
		}
		

		/**
		 * Build the UI for the producer panel.
		 */
		private void buildUI() {
			setLayout(new BorderLayout());
			setBorder(new TitledBorder(fGraphTimeSeriesDataProducer.getDataProducerName()));
			fViewData = new JCheckBox(new ViewDataAction(
				getLocalizedString("GraphTimeSeriesDataFilterDialogViewFromThis", fGraphTimeSeriesDataProducer.getDataProducerName())
			));
			// Producers start selected, so a fresh dialog in custom mode includes every producer.
			fViewData.setSelected(true);
			add(fViewData, BorderLayout.NORTH);
			
			JPanel parametersPanel = new JPanel();
			parametersPanel.setLayout(new BoxLayout(parametersPanel, BoxLayout.Y_AXIS));
			ArrayList panels = new ArrayList();
			for (int x = 0; x < fFilterParameters.length; x++) {
				// The helper returns null for parameter types it does not handle.
				AGraphTimeSeriesDataFilterPanel panel = GraphTimeSeriesDataFilterPanelHelper.getPanelForFilter(fFilterParameters[x]);
				if (panel != null) {
					panels.add(panel);
					parametersPanel.add(panel);
				}
			}
			fFilterParameterPanels = (AGraphTimeSeriesDataFilterPanel[])panels.toArray(new AGraphTimeSeriesDataFilterPanel[] {});
			add(parametersPanel, BorderLayout.CENTER);
		}
		

		/**
		 * Enable or disable the main "View data from xyz" checkbox.
		 *  
		 * @param enabled if the checkbox should be enabled
		 */
		public void setViewDataEnabled(boolean enabled) {
			fViewData.setEnabled(enabled);
		}
		
		
		/**
		 * Set "View Data" selected (or not) and enable/disable all the 
		 * subpanels if true/false.
		 * 
		 * @param selected whether to select the "View data from xyz" checkbox.
		 */
		public void setViewDataSelected(boolean selected) {
			// setSelected does not fire the checkbox's action, so this method repeats the enabling
			// that ViewDataAction does on a user click.
			fViewData.setSelected(selected);
			if (fFilterParameterPanels != null) {
				for (int x = 0; x < fFilterParameterPanels.length; x++) {
					fFilterParameterPanels[x].setEnabled(selected);
					fFilterParameterPanels[x].setFilterEnabledCheckBoxEnabled(selected);
				}
			}
		}
		
		
		
		/**
		 * Set the state of this producer panel from an array of IGraphTimeSeriesFilterParameter objects.
		 * 
		 * @param parameters A list of GraphTimeSeriesFilter objects.
		 */
		public void restoreStateFromExistingFilters(IGraphTimeSeriesFilterParameter [] parameters) {
			// Just go through the array of GraphTimeSeriesFilterParameter objects and
			// check to see if the actual list of filters inside of this producer panel
			// match the filters found.  Why?  An existing set of filters already assigned
			// to producers may not be still assigned to that producer because the programmer
			// could have changed the set of filters in that producer.  So we need to ignore
			// these nonexistent filters.
			for (int x = 0; x < parameters.length; x++) {
				// Saved parameters are matched to panels by getID(), and the first match wins. The
				// checkbox is ticked only after setValue succeeds, so a value the panel rejects is
				// logged and its filter stays unticked.
				IGraphTimeSeriesFilterParameter parameter = parameters[x];
				for (int y = 0; y < fFilterParameterPanels.length; y++) {
					AGraphTimeSeriesDataFilterPanel panel = fFilterParameterPanels[y];
					if (panel.getID().equals(parameter.getID())) {
						try {
							panel.setValue(parameter.getValue());
							panel.setFilterEnabledCheckBoxSelected(true);
						}
						catch (GraphTimeSeriesDataFilterPanelException gtsdfpe) {
							gtsdfpe.printStackTrace();
						}
						break;
					}
				}
			}
		}
		
		
		/**
		 * @see com.dorratra.util.validate.IValidatable.IValidatable_validate()
		 */
		public void IValidatable_validate() throws ValidationException {
			IValidatable_validate(0);
		}
		
		
		/**
		 * @see com.dorratra.util.validate.IValidatable.IValidatable_validate(int)
		 */
		public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
			if (fFilterParameterPanels != null) {
				for (int x = 0; x < fFilterParameterPanels.length; x++) {
					AGraphTimeSeriesDataFilterPanel filterPanel = fFilterParameterPanels[x];
					// Disabled filters are never validated, whatever their text holds.
					if (filterPanel.isFilterEnabled()) {
						filterPanel.validateFilter();
					}
				}
			}
		}
		
		
		/**
		 * Returns whether this producer's "view data" checkbox is selected.
		 * 
		 * @return true if selected, false otherwise.
		 */
		public boolean isViewDataSelected() {
			return fViewData.isSelected();
		}
		
		
		/**
		 * @return the GraphTimeSeriesDataProducer associated with this
		 * panel.
		 */
		public IGraphTimeSeriesDataProducer getGraphTimeSeriesDataProducer() {
			return fGraphTimeSeriesDataProducer;
		}
		

		/**
		 * Return the filter parameters associated with this producer 
		 * as a list of IGraphTimeSeriesFilterParameter objects.
		 */
		public IGraphTimeSeriesFilterParameter [] getFilterParameters() {
			ArrayList list = new ArrayList();
			
			for (int x = 0; x < fFilterParameterPanels.length; x++) {
				AGraphTimeSeriesDataFilterPanel filterPanel = fFilterParameterPanels[x];
				if (filterPanel.isFilterEnabled()) {
					try {
						// A filter that fails here is dropped from the result without a message to
						// the user. Validation on OK runs on the same enabled filters first.
						list.add(filterPanel.getFilter());
					}
					catch (ValidationException ve) {
						// Pass because filter is invalid.
						ve.printStackTrace();
					}
				}
			}
			return (IGraphTimeSeriesFilterParameter [])list.toArray(new IGraphTimeSeriesFilterParameter[] {});
		}
		
		
		/**
		 * An action to toggle whether data from this
		 * producer should be viewed.
		 */
		private class ViewDataAction extends AbstractAction {
			private static final long serialVersionUID = -6515875266996181992L;

			public ViewDataAction(String name) {
				super(name);
			}
			

			/**
			 * Enable and disable all subpanels.
			 */
			public void actionPerformed(ActionEvent e) {
				// Keeps each filter panel's enabled state in step with the checkbox the user just
				// clicked.
				if (fFilterParameterPanels != null) {
					for (int x = 0; x < fFilterParameterPanels.length; x++) {
						fFilterParameterPanels[x].setEnabled(fViewData.isSelected());
						fFilterParameterPanels[x].setFilterEnabledCheckBoxEnabled(fViewData.isSelected());
					}
				}
			}
			
		}
	
	}
	
	
	/**
	 * Action to select all producers when the 
	 * "All producers" checkbox is selected.
	 */
	private class SelectProducersAction extends AbstractAction {
		private static final long serialVersionUID = 3408569093807552698L;

		public SelectProducersAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			// Checking "view from all" selects and locks every producer. Unchecking unlocks them
			// but also deselects them all, so earlier individual choices are lost.
			if (fProducerPanels != null) {
				for (int x = 0; x < fProducerPanels.length; x++) {
					fProducerPanels[x].setViewDataSelected(fViewDataFromAllProducersCheckBox.isSelected());					
					fProducerPanels[x].setViewDataEnabled(!fViewDataFromAllProducersCheckBox.isSelected());
				}
			}			
		}
		
	}


}
