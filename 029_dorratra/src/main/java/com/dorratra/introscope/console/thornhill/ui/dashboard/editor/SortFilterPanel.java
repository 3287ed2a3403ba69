package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricComparator;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.ui.live.ChooseMetricsDialog;
import com.dorratra.introscope.ui.live.FullMetricListCellRenderer;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyIntegerTextField;
import com.dorratra.ui.swing.ExtendedJComboBox;
import com.dorratra.ui.swing.ExtendedJList;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** This panel edits the sort/filter (Top N / Bottom N) settings of a widget's data */
public class SortFilterPanel extends ADataViewingWidgetPropertyPanel implements ActionListener {

	private static final long serialVersionUID = -6990365872370531839L;
	/** Maximum preferred width for the exclude/include lists in this dialog (80% of the screen width) */
	private static final double kMaxDefaultScreenWidthPercentage = 0.8;
	
	/** The action command to add included metrics */
	private static final String kIncludeAddButtonCommand = "include_add"; //$NON-NLS-1$
	/** The action command to remove included metrics */
	private static final String kIncludeRemoveButtonCommand = "include_remove"; //$NON-NLS-1$
	/** The action command to clear all included metrics */
	private static final String kIncludeClearButtonCommand = "include_clear"; //$NON-NLS-1$

	/** The action command to add excluded metrics */
	private static final String kExcludeAddButtonCommand = "exclude_add"; //$NON-NLS-1$
	/** The action command to remove excluded metrics */
	private static final String kExcludeRemoveButtonCommand = "exclude_remove"; //$NON-NLS-1$
	/** The action command to clear all excluded metrics */
	private static final String kExcludeClearButtonCommand = "exclude_clear"; //$NON-NLS-1$
	
	private TopNFilter fFilter;
	private Metric[] fOptions;

	/** The checkbox that indicates if the sorting/filtering is active */
	private JCheckBox fEnabledCheckBox;

	/** The localized string that represents top in the sort combo box */
	private String fTopEntry;
	/** The localized string that represents bottom in the sort combo box */
	private String fBottomEntry;

	/** The combo box that indicates if the size filter is top N or bottom N */
	private ExtendedJComboBox fTopBottomComboBox;

	/** Field to display/set the size of the filter */
	private WilyIntegerTextField fFilterSizeField;

	/** The metrics that should be included in the filtered data */
	private ExtendedJList fIncludedMetricsList;

	/** The metrics that should be filtered out of the data */
	private ExtendedJList fExcludedMetricsList;

	/** Model to support the include list */
	private MetricListModel fIncludedMetricsListModel;
	/** Model to support the exclude list */
	private MetricListModel fExcludedMetricsListModel;
	
	/** The button that opens the metric chooser when adding included metrics */
	private JButton fIncludeAddButton;
	/** The button to remove included metrics */
	private JButton fIncludeRemoveButton;
	/** The button to clear all included metrics */
	private JButton fIncludeClearButton;

	/** The button that opens the metric chooser when adding excluded metrics */
	private JButton fExcludeAddButton;
	/** The button to remove excluded metrics */
	private JButton fExcludeRemoveButton;
	/** The button to clear all excluded metrics */
	private JButton fExcludeClearButton;

	
	public SortFilterPanel( IGenericServices genericServices, Component parentComponent, Figure originalFigure)
	{
		super( genericServices, parentComponent, originalFigure);

		buildGUI();

		// The filter and options must be set before filterOptions and updateGUI, which both read
		// them. buildGUI must run first because updateGUI writes into the controls it creates.
		setFilter( (TopNFilter) originalFigure.getAttribute( "TopNFilter")); //$NON-NLS-1$
		setOptions( (Metric[]) originalFigure.getAttribute( "CurrentMatchedMetrics")); //$NON-NLS-1$

		//Add the metrics of the filter's exclude list that are not in the options
		filterOptions();

	
		updateGUI();
	}

	/**
	 * @param filter - the filter to edit
	 */
	private void setFilter( TopNFilter filter)
	{
		fFilter = filter;
	}
	
	private TopNFilter getFilter() { return fFilter; }
	
	private void setOptions( Metric[] options) { fOptions = options; }

	private Metric[] getOptions() { return fOptions; }
	
	/**
	 * Adds the metrics of the filter's exclude list to the options, so excluded metrics remain available.
	 */
	private void filterOptions()
	{
		// With an empty exclude list, the options array is kept exactly as given, including its
		// order.
		if( getFilter().getExcludeList().length > 0)
		{
			// The HashSet merges options and excluded metrics without duplicates (by Metric
			// equals/hashCode), but it loses the original order. For example, options {A,B} with
			// excludes {B,C} give {A,B,C} in any order. fOptions must be non-null here, since
			// Arrays.asList of a null array throws.
			Set<Metric> optionsList = new HashSet<Metric>(Arrays.asList( fOptions));
			Metric[] values = getFilter().getExcludeList();
			optionsList.addAll( Arrays.asList( values));
			setOptions( optionsList.toArray( new Metric[0]));
		}
	}
	
	
	/**
	 * Main method to build the GUI
	 */
	private void buildGUI()
	{
		buildSimpleFilterControls();
		buildAdvancedFilterControls();
		
		JPanel enablePanel = buildEnablePanel();
		JPanel topNPanel = buildTopNPanel();
		JPanel includePanel = buildIncludePanel();
		JPanel excludePanel = buildExcludePanel();
		
		JPanel includeExcludePanel = new JPanel();
		BoxLayout layout = new BoxLayout( includeExcludePanel, BoxLayout.Y_AXIS);
		includeExcludePanel.setLayout( layout);
		
		includeExcludePanel.add( includePanel);
		includeExcludePanel.add( excludePanel);
		
		JPanel coreFilterPanel = new JPanel( new BorderLayout());
		coreFilterPanel.setBorder( BorderFactory.createEtchedBorder());
		coreFilterPanel.add( topNPanel, BorderLayout.NORTH);
		coreFilterPanel.add( includeExcludePanel, BorderLayout.CENTER);
		
		setLayout(new BorderLayout());
		add( enablePanel, BorderLayout.NORTH);
		add( coreFilterPanel, BorderLayout.CENTER);
	}
	
	
	/**
	 * Creates the fields that comprise the "simple filter" part (ie. Top N, Bottom N) of the GUI
	 */
	private void buildSimpleFilterControls()
	{
		fEnabledCheckBox = new JCheckBox( getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Enable_Filter")); //$NON-NLS-1$
	
		fTopEntry = getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Simple_Filter_Top_Option"); //$NON-NLS-1$
		fBottomEntry = getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Simple_Filter_Bottom_Option"); //$NON-NLS-1$
		fTopBottomComboBox = new ExtendedJComboBox( getGenericServices(), new String[] { fTopEntry, fBottomEntry});
		fTopBottomComboBox.setEditable( false);
		
		fFilterSizeField = new WilyIntegerTextField( getGenericServices(), 5);
	}
	
	
	/**
	 * Creates the GUI that are required to exclude/include metrics from the filter.  These include the Add, Remove and Clear buttons in addition
	 * to a list field that shows the metrics.
	 */
	private void buildAdvancedFilterControls()
	{
		fIncludeAddButton = createButton( "Sort_Filter_Dialog_Advanced_Add_Button", kIncludeAddButtonCommand, this); //$NON-NLS-1$
		fIncludeRemoveButton = createButton( "Sort_Filter_Dialog_Advanced_Remove_Button", kIncludeRemoveButtonCommand, this); //$NON-NLS-1$
		fIncludeClearButton = createButton( "Sort_Filter_Dialog_Advanced_Clear_Button", kIncludeClearButtonCommand, this); //$NON-NLS-1$
		fIncludedMetricsList = new ExtendedJList();
		// make the JList display larger by default
		fIncludedMetricsList.setMaxPreferredWidthAsScreenPercentage( kMaxDefaultScreenWidthPercentage);
		
		// The model holds the Clear and Add buttons so it can update Clear's state and move focus
		// to Add when the list empties.
		fIncludedMetricsListModel = new MetricListModel( fIncludedMetricsList, fIncludeClearButton, fIncludeAddButton);
		
		fIncludedMetricsList.setModel( fIncludedMetricsListModel);
		fIncludedMetricsList.addListSelectionListener( new MetricListSelectionListener( fIncludeRemoveButton));
		// Three rows keep each list compact so that both the include and exclude panels fit in the
		// vertical box.
		fIncludedMetricsList.setVisibleRowCount( 3);
		fIncludedMetricsList.setCellRenderer( new FullMetricListCellRenderer( getStringLocalizer()));
		fIncludedMetricsList.addFocusListener(new FocusListener() {

			// Restores focusability that focusGained may have removed and replaces the selection
			// border with a plain one-pixel border.
			public void focusLost(FocusEvent e) {
				((JComponent)e.getSource()).setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
				((JComponent)e.getSource()).setFocusable(true);
			}

			public void focusGained(FocusEvent e) {
				// On an empty list, focus is switched off so it moves on rather than resting on a
				// list with nothing to select. focusLost then makes the list focusable again, so
				// it can take focus once items are added.
				if(fIncludedMetricsListModel.getMetrics().size() == 0)
				{
					((JComponent)e.getSource()).setFocusable(false);
				}else{
					((JComponent)e.getSource()).setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
				}				
			}
			
		});
		
		fExcludeAddButton = createButton( "Sort_Filter_Dialog_Advanced_Add_Button", kExcludeAddButtonCommand, this); //$NON-NLS-1$
		fExcludeRemoveButton = createButton( "Sort_Filter_Dialog_Advanced_Remove_Button", kExcludeRemoveButtonCommand, this); //$NON-NLS-1$
		fExcludeClearButton = createButton( "Sort_Filter_Dialog_Advanced_Clear_Button", kExcludeClearButtonCommand, this); //$NON-NLS-1$
		fExcludedMetricsList = new ExtendedJList();
		// make the JList display bigger by default
		fExcludedMetricsList.setMaxPreferredWidthAsScreenPercentage( kMaxDefaultScreenWidthPercentage);
		
		// The exclude list gets its own model and buttons, so the two lists never share state.
		fExcludedMetricsListModel = new MetricListModel( fExcludedMetricsList, fExcludeClearButton, fExcludeAddButton);
		fExcludedMetricsList.setModel( fExcludedMetricsListModel);
		fExcludedMetricsList.addListSelectionListener( new MetricListSelectionListener( fExcludeRemoveButton));
		fExcludedMetricsList.setVisibleRowCount( 3);
		fExcludedMetricsList.setCellRenderer( new FullMetricListCellRenderer( getStringLocalizer()));
		
		fExcludedMetricsList.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				((JComponent)e.getSource()).setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
				((JComponent)e.getSource()).setFocusable(true);
			}

			public void focusGained(FocusEvent e) {
				// Same rule as the include list: an empty list gives up focus, and a non-empty one
				// shows the dark selection border.
				if(fExcludedMetricsListModel.getMetrics().size() == 0)
				{
					((JComponent)e.getSource()).setFocusable(false);
				}else{
					((JComponent)e.getSource()).setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
				}				
			}
			
		});
	}
	
	
	/**
	 * Helper method to create a button and initialize the button text from a message bundle key
	 * @param key - the localization key for the button's text
	 * @param actionCommand - the action command to use for the button
	 * @param actionListener - the action listener to listen to the button
	 * @return - the button
	 */
	private JButton createButton( String key, String actionCommand, ActionListener actionListener)
	{
		JButton button = new JButton( getStringLocalizer().IStringLocalizer_getLocalizedString( key));
		button.setActionCommand( actionCommand);
		button.addActionListener( actionListener);
		return button;
	}
	
	
	/**
	 * Creates the enable filter checkbox panel
	 * @return - the panel
	 */
	private JPanel buildEnablePanel()
	{
		JPanel enablePanel = new JPanel( new BorderLayout());
		enablePanel.setBorder( BorderFactory.createEmptyBorder( 0, 3, 0, 0));
		enablePanel.add( fEnabledCheckBox, BorderLayout.NORTH);
		
		return enablePanel;
	}
	
	/**
	 * Builds the simple filter panel (ie. Top N or Bottom N)
	 * @return - the panel
	 */
	private JPanel buildTopNPanel()
	{
		JPanel topNPanel = new JPanel();
		topNPanel.setBorder( BorderFactory.createEtchedBorder());
		String show = getStringLocalizer().IStringLocalizer_getLocalizedString( "Sort_Filter_Dialog_Simple_Filter_Prefix"); //$NON-NLS-1$
		String metrics = getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Simple_Filter_Suffix"); //$NON-NLS-1$
		
		topNPanel.add( new JLabel( show));
		topNPanel.add( fTopBottomComboBox);
		topNPanel.add( fFilterSizeField);
		topNPanel.add( new JLabel( metrics));
		
		// A screen reader gets one name for the whole row, built from the text before and after
		// the combo box and size field.
		topNPanel.getAccessibleContext().setAccessibleName( show + metrics);
		
		return topNPanel;
	}
	
	/**
	 * Builds the include filter panel that shows the metrics that should be included in the filtered data
	 * @return - the panel
	 */
	private JPanel buildIncludePanel()
	{
		JPanel includeButtonPanel = new JPanel();
		includeButtonPanel.add( fIncludeAddButton);
		includeButtonPanel.add( fIncludeRemoveButton);
		includeButtonPanel.add( fIncludeClearButton);
		
		JScrollPane scrollingIncludeList = new JScrollPane( fIncludedMetricsList);
		JPanel includePanel = new JPanel( new BorderLayout());
		
		String includedMetrics = getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Include_Title"); //$NON-NLS-1$
		// The panel takes focus so keyboard users can reach the titled group itself, not only its
		// list and buttons.
		includePanel.setFocusable(true);
		includePanel.getAccessibleContext().setAccessibleName(includedMetrics);
		includePanel.setBorder( BorderFactory.createTitledBorder(includedMetrics));
		AccessibilityUtils.setWilyOnFocusTitledBorder(includePanel);
		includePanel.add( scrollingIncludeList, BorderLayout.CENTER);
		includePanel.add( includeButtonPanel, BorderLayout.SOUTH);
		
		return includePanel;
	}

	/**
	 * Builds the exclude filter panel that shows the metrics that should be excluded from the filtered data
	 * @return - the panel
	 */
	private JPanel buildExcludePanel()
	{
		JPanel excludeButtonPanel = new JPanel();
		excludeButtonPanel.add( fExcludeAddButton);
		excludeButtonPanel.add( fExcludeRemoveButton);
		excludeButtonPanel.add( fExcludeClearButton);
		
		JScrollPane scrollingExcludeList = new JScrollPane( fExcludedMetricsList);
		JPanel excludePanel = new JPanel( new BorderLayout());
		
		String excludedMetrics = getStringLocalizer().IStringLocalizer_getLocalizedString("Sort_Filter_Dialog_Exclude_Title"); //$NON-NLS-1$
		// Focusable for the same reason as the include panel.
		excludePanel.setFocusable(true);
		excludePanel.getAccessibleContext().setAccessibleName(excludedMetrics);
		excludePanel.setBorder( BorderFactory.createTitledBorder(excludedMetrics));
		AccessibilityUtils.setWilyOnFocusTitledBorder(excludePanel);
		excludePanel.add( scrollingExcludeList, BorderLayout.CENTER);
		excludePanel.add( excludeButtonPanel, BorderLayout.SOUTH);
		
		return excludePanel;
	}
	

	/**
	 * This method updates the GUI fields to show the current values of the filter
	 */
	private void updateGUI()
	{
		updateEnabled();
		updateTopBottomSelection();
		updateFilterSize();
		updateIncludedMetrics();
		updateExcludedMetrics();
	}

	/**
	 * Updates the disable/enable check box to reflect the current state of the filter
	 */
	private void updateEnabled()
	{
		fEnabledCheckBox.setSelected( getFilter().isActive());
	}

	/**
	 * Updates the Top N or Bottom N sort combo box to reflect if the data is being filtered by its Top N or Bottom N
	 */
	private void updateTopBottomSelection()
	{
		// Selects the same String instance that saveSelected later compares by identity.
		fTopBottomComboBox.setSelectedItem( getFilter().isTop() ? fTopEntry : fBottomEntry);
	}
	
	
	/**
	 * Updates the filter size field to reflect the size of the filter
	 */
	private void updateFilterSize()
	{
		fFilterSizeField.setIntValue( getFilter().getFilterSize());
	}
	
	
	/**
	 * Updates the metrics in the include list box controls
	 */
	private void updateIncludedMetrics()
	{
		fIncludedMetricsListModel.setMetrics( getFilter().getIncludeList());
	}
	
	/**
	 * Updates the metrics in the exclude list box control
	 */
	private void updateExcludedMetrics()
	{
		fExcludedMetricsListModel.setMetrics( getFilter().getExcludeList());
	}

	
	/**
	 * Validates and update the filter to the currently selected fields
	 * @param shouldWarnUser - whether to warn the user when more metrics are included than the filter size
	 * @throws ValidationException
	 */
	private void saveSelected(boolean shouldWarnUser) throws ValidationException
	{
		// getIntValue can throw NumberFormatException for non-numeric text. It is caught below and
		// turned into a ValidationException, so callers only ever see ValidationException.
		try
		{
			boolean isActive = fEnabledCheckBox.isSelected();
			// Identity comparison is intended: the combo box holds the very String instances
			// stored in fTopEntry and fBottomEntry, and updateTopBottomSelection selects those
			// same instances. The combo model must keep those objects, not equal copies, or every
			// selection would read as bottom.
			boolean isTop = fTopBottomComboBox.getSelectedItem() == fTopEntry;
			int filterSize = fFilterSizeField.getIntValue();
			
			// Zero and negative sizes are rejected before any filter is built.
			if ( filterSize <= 0)
			{
				throw new ValidationException( new SimpleLocalizableMessage("Sort_Filter_Dialog_Positive_Filter_Size_Required_Error")); //$NON-NLS-1$
			}
			
			Metric[] includedMetrics = fIncludedMetricsListModel.getMetricsArray();
			Metric[] excludedMetrics = fExcludedMetricsListModel.getMetricsArray();
					
			// The warning is shown only when the filter is active, more metrics are included than
			// the size allows, and the caller asked for it. For example, 5 included with a size of
			// 3 warns with "5" and "3". Saving still goes ahead after the dialog closes.
			if ( isActive && includedMetrics.length > filterSize && shouldWarnUser == true)
			{
				// tell the user that there are more metrics than the filter includes
				
				String topOrBottomKey =  isTop ? "Sort_Filter_Dialog_Simple_Filter_Top_Option" : "Sort_Filter_Dialog_Simple_Filter_Bottom_Option";  //$NON-NLS-1$//$NON-NLS-2$
				String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Sort_Filter_Dialog_More_Included_Metrics_Than_Filter_Size_Warning", //$NON-NLS-1$
																					String.valueOf( includedMetrics.length), false, 
																					String.valueOf( filterSize), false, 
																					topOrBottomKey, true);
				showWarningDialog( message);
			}
			
			// The filter is replaced only after every check passes. When a ValidationException is
			// thrown, fFilter keeps its previous value, and getProperties then returns that older
			// filter.
			setFilter( TopNFilter.getESETopNFilter( isActive, isTop, filterSize, includedMetrics, excludedMetrics));
		}
		catch ( NumberFormatException ex)
		{
			throw new ValidationException( new SimpleLocalizableMessage("Sort_Filter_Dialog_Numeric_Filter_Size_Required_Error")); //$NON-NLS-1$
		}
	}

	
	/**
	 * Displays a warning dialog with the provided warning message
	 * @param message - the message to show in the warning dialog
	 */
	private void showWarningDialog( String message)
	{
		String title = getStringLocalizer().IStringLocalizer_getLocalizedString( "Sort_Filter_Dialog_Warning_Title"); //$NON-NLS-1$
		WilyJDialog.showMessageDialog( getGenericServices(),getParentComponent(), message, title, JOptionPane.WARNING_MESSAGE);
		
	}
	
	
	
	/**
	 * Called whenever the buttons are pressed in the GUI
	 */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		// Commands not listed here are ignored.
		if ( command.equals( kIncludeAddButtonCommand))
		{
			handleIncludeAddCommand();
		}
		else if ( command.equals( kIncludeRemoveButtonCommand))
		{
			handleIncludeRemoveCommand();
		}
		else if ( command.equals( kIncludeClearButtonCommand))
		{
			handleIncludeClearCommand();
		}
		else if ( command.equals( kExcludeAddButtonCommand))
		{
			handleExcludeAddCommand();
		}
		else if ( command.equals( kExcludeRemoveButtonCommand))
		{
			handleExcludeRemoveCommand();
		}
		else if ( command.equals( kExcludeClearButtonCommand))
		{
			handleExcludeClearCommand();
		}
	}

	
	/**
	 * Called when the add button for the included metrics is pressed
	 */
	private void handleIncludeAddCommand()
	{
		Metric[] metrics = chooseMetrics( getAvailableMetrics());
		fIncludedMetricsListModel.addMetrics( metrics);
	}
	
	/**
	 * Called when the remove button for the includes is pressed
	 */
	private void handleIncludeRemoveCommand()
	{
		fIncludedMetricsListModel.removeMetrics( getSelectedIncludedMetrics());
	}

	/**
	 * Called when the clear button for the included metrics is pressed
	 */
	private void handleIncludeClearCommand()
	{
		fIncludedMetricsListModel.clear();
	}

	/**
	 * Called when the add button for the excluded metrics is pressed
	 */
	private void handleExcludeAddCommand()
	{
		Metric[] metrics = chooseMetrics( getAvailableMetrics());
		fExcludedMetricsListModel.addMetrics( metrics);
	}
	
	/**
	 * Called when the remove button for the excludes is pressed
	 */
	private void handleExcludeRemoveCommand()
	{
		fExcludedMetricsListModel.removeMetrics( getSelectedExcludedMetrics());
	}

	/**
	 * Called when the clear button for the excluded metrics is pressed
	 */
	private void handleExcludeClearCommand()
	{
		fExcludedMetricsListModel.clear();
	}
	
	
	/**
	 * Returns the currently selected included metrics in the include list box control (or an empty array if no metrics are currently selected)
	 * @return - the currently selected included metrics in the include list box control
	 */
	private Metric[] getSelectedIncludedMetrics()
	{
		// getSelectedValues returns Object[], which cannot be cast to Metric[]. Copying element by
		// element into a Metric[] works because the model only ever holds Metric instances. No
		// selection gives an empty array.
		Object[] values = fIncludedMetricsList.getSelectedValues();
		Metric[] metrics = new Metric[values.length];
		System.arraycopy( values, 0, metrics, 0, values.length);

		return metrics;
	}

	/**
	 * Returns the currently selected excluded metrics in the exclude list box control (or an empty array if no metrics are currently selected)
	 * @return - the currently selected excluded metrics in the exclude list box control
	 */
	private Metric[] getSelectedExcludedMetrics()
	{
		// Same copy into a typed array as for the include list; no selection gives an empty array.
		Object[] values = fExcludedMetricsList.getSelectedValues();
		Metric[] metrics = new Metric[values.length];
		System.arraycopy( values, 0, metrics, 0, values.length);

		return metrics;
	}

	/** Returns the options that are neither included nor excluded yet */
	private Metric[] getAvailableMetrics()
	{
		// Options minus everything already in either list, compared with equals. For example,
		// options {A,B,C}, included {A} and excluded {C} leave {B}. This keeps the chooser from
		// offering a metric twice, so addMetrics does not normally receive duplicates.
		List optionList = new ArrayList();
		optionList.addAll( Arrays.asList( getOptions()));

		optionList.removeAll( fIncludedMetricsListModel.getMetrics());
		optionList.removeAll( fExcludedMetricsListModel.getMetrics());
		
		return (Metric[])optionList.toArray( new Metric[optionList.size()]);
	}
	
	
	/** Lets the user pick from the given metrics; returns an empty array if the dialog is not accepted */
	private Metric[] chooseMetrics( Metric[] options)
	{
		ChooseMetricsDialog dialog = new ChooseMetricsDialog( getGenericServices(), getParentComponent());

		dialog.selectMetrics( options);
		
		// Stays null unless the dialog is accepted; null is turned into an empty array below.
		Metric[] results = (Metric[])null;
		if ( dialog.accepted())
		{
			results = (Metric[])dialog.getProduction();
		}
		
		// A cancelled or empty dialog yields an empty array, never null, so addMetrics can pass it
		// straight to Arrays.asList. Adding nothing still sorts and fires a change, which clears
		// the current selection.
		if ( results == null)
		{
			results = new Metric[0];
		}
		
		return results;
	}
	
	
	
	/** List model that enforces consistent sorting among its elements
	 * and notifies the list when data changes */
	private static class MetricListModel extends AbstractListModel
	{
		private static final long serialVersionUID = -2908751098204405090L;

		/** Holds the list of metrics */
		private final List fMetrics = new ArrayList();
		
		/** Needed to clear selections before each notify call */
		private final JList fList;

		/** Needed to enable/disable the clear button */
		private final JButton fClearButton;
		
		/** Needed to set the focus to the add button if there aren't any items left in the list */
		private final JButton fAddButton;
		 
		/**
		 * Constructor
		 */
		public MetricListModel( JList list, JButton clearButton, JButton addButton)
		{
			fList = list;
			fClearButton = clearButton;
			fAddButton = addButton;
			
			// The model starts empty, so Clear starts disabled; notifyListOfChange keeps it in
			// step after that.
			fClearButton.setEnabled( false);
		}
		
		
		/**
		 * @return the metrics in this model as an array
		 */
		public Metric[] getMetricsArray()
		{
			// This is a fresh typed array, so changing it does not affect the model.
			return (Metric[])fMetrics.toArray( new Metric[fMetrics.size()]);
		}

		/**
		 * @return the metrics in this model as an unmodifiable list.
		 */
		public List getMetrics()
		{
			// This is a read-only view that follows later changes to the model. Callers must not
			// keep it expecting a fixed snapshot.
			return Collections.unmodifiableList( fMetrics);
		}
		
		/**
		 * Clears the model and then adds all the items specified
		 * @param metrics - the metrics to set on the model
		 */
		public void setMetrics( Metric[] metrics)
		{
			// The metrics are replaced with a single change notification; clear() is not used, so
			// listeners are not notified twice.
			fMetrics.clear();
			addMetrics( metrics);
		}
		
		/**
		 * Adds metrics to the model.  Causes the list to notify its listeners.
		 * @param metrics - the metrics to add
		 */
		public void addMetrics( Metric[] metrics)
		{
			fMetrics.addAll( Arrays.asList( metrics));
			// Sorting after each add keeps the list in MetricComparator order. Removal keeps the
			// relative order, so it needs no re-sort.
			sort();
			notifyListOfChange();
		}
		
		
		/**
		 * @param metrics - the metrics to remove from the model
		 */
		public void removeMetrics( Metric[] metrics)
		{
			// removeAll drops every element equal to one of the given metrics. When the list
			// becomes empty, focus moves to the Add button, since the list and the Remove button
			// can no longer use it.
			fMetrics.removeAll( Arrays.asList( metrics));
			notifyListOfChange();
			if( getSize() == 0){
				fAddButton.requestFocusInWindow();
			}
		}
		
		
		/**
		 * Clears all the metrics from the model and notifies listeners
		 */
		public void clear()
		{
			fMetrics.clear();
			notifyListOfChange();
		}

		/** Standard sort of list */
		private void sort()
		{
			Collections.sort( fMetrics, MetricComparator.getComparator());
		}
		

		/** Notifies the list of change and resets selections */
		private void notifyListOfChange()
		{
			// The selection is cleared before notifying, because sorting or removal can shift rows
			// so old selected indices would point at other metrics. This also fires a selection
			// change that disables the Remove button.
			fList.clearSelection();
			// Clear stays enabled exactly while the list has items.
			fClearButton.setEnabled( getSize() > 0);
			// The whole range is reported because a sort after adding can reorder every row.
			fireContentsChanged( this, 0, getSize());
		}
		
		
		// THE METHODS THAT FOLLOW ARE THE STANDARD AbstractListModel METHODS  
		// IMPLEMENTED TO ALLOW THIS CLASS TO BE USED AS A LIST MODEL
		
		public int getSize()
		{
			return fMetrics.size();
		}

		public Object getElementAt(int index)
		{
			return fMetrics.get( index);
		}
		
	}
	
	/** List selection listener that maintains enabled/disabled state of the remove button */
	private static class MetricListSelectionListener implements ListSelectionListener
	{
		
		private final JButton fRemoveButton;
		
		public MetricListSelectionListener( JButton removeButton)
		{
			fRemoveButton = removeButton;
			// Nothing is selected at construction time; the button is enabled only while at least
			// one row is selected.
			fRemoveButton.setEnabled( false);
		}
		
		
		public void valueChanged(ListSelectionEvent e)
		{
			JList list = (JList)e.getSource();
			// getSelectedIndex is -1 exactly when the selection is empty.
			fRemoveButton.setEnabled( list.getSelectedIndex() != -1);
		}
		
	}

	public String getLocalizedTitle() {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogSortFilterTabName");
	}

	public KeyValuePair[] getProperties() {
		try {
			// Passing false means this path never shows the warning dialog; only
			// IValidatable_validate warns. A validation failure here is only asserted, and the
			// last saved filter (or the original one) is still returned.
			saveSelected(false);
		} catch (ValidationException e) {
			Assertion.wilyAssert(Messages.getString("SortFilterPanel.ProductionValidationException_Log"));
		}
		// The key matches the figure attribute read in the constructor and the only property
		// canEditProperty accepts.
		KeyValuePair filter = new KeyValuePair( "TopNFilter", getFilter()); //$NON-NLS-1$
		return new KeyValuePair[] { filter };
	}

	public boolean canEditProperty(String property) {
		// Only the TopNFilter property is handled by this panel.
		return property.equals("TopNFilter"); //$NON-NLS-1$
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		// Unlike getProperties, validation warns the user when more metrics are included than the
		// filter size.
		saveSelected(true);
	}
	
}
