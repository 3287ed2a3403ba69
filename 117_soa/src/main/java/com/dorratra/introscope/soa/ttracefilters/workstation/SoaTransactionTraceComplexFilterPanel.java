package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ATransactionTraceFilterPanel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.soa.tracefilters.workstation.properties.Messages;
import com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJComboBox;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Transaction trace filter panel with support for AND and OR operators and
 * persistence.
 */

public class SoaTransactionTraceComplexFilterPanel extends ATransactionTraceFilterPanel {

    private static final long serialVersionUID = 1967409856822106780L;

    // GUI components.
    private JPanel fListPanel; // List panel contains the list, buttons, etc.
    private JPanel fTextPanel; // Text panel contains filter test.
    private JPanel fTopPanel; // Top panel contains the fields,operations,value,case sensitivity fields.

    private JPanel fListPanelLeft;
    private JPanel fListPanelRight;

    private int fSipSelectedIndex;
    private boolean fPanelSelected;
    private JList fElementListComponent;
    private JComboBox fSipOperationComboBox;
    private JButton fSipAddButton;
    private JButton fSipRemoveButton;
    private JButton fSipSetFilterButton;
    private JButton fSipAndButton;
    private JButton fSipOrButton;
    private JTextArea fSipFilterTextField;
    // Filter wrapers.
    private LinkedList fSipFilterList;
    // Value text field on top.
    private WilyTextField fSipValueTextField;

    private IGenericServices fGenericServices;
    // List model that holds the filter strings.
    private DefaultListModel fSipListModel;

    // The field names combo box.
    private ExtendedJComboBox fSipFieldNameComboBox;

    // Case sensitivity option combo box.
    private ExtendedJComboBox fSipCaseComboBox;

    // Localized labels.
    private String SipAddLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.SipAndSmallLabel"); //$NON-NLS-1$
    private String SipAndLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.SipAndBigLabel"); //$NON-NLS-1$		
    private String SipOrLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.SipOrLabel"); //$NON-NLS-1$
    private String SipSetFilterLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.SetFilterLabel"); //$NON-NLS-1$
    private String SipRemoveLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.RemoveLabel"); //$NON-NLS-1$
    private String SipFilterText = Messages.getString("SoaTransactionTraceComplexFilterPanel.FilterTextLabel"); //$NON-NLS-1$

    private String SipIgnoreCaseLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.IgnoreCaseLabel"); //$NON-NLS-1$
    private String SipDontIgnoreCaseLabel = Messages.getString("SoaTransactionTraceComplexFilterPanel.DontIgnoreCaseLabel"); //$NON-NLS-1$

    private TransactionTracerUserInterface fTTUI;
    
    // Reference data.
    private String fSipCaseStrings[];

    private FieldType fFieldTypes[];

    // Integer Item to hold operator strings and values separately.
    private IntegerItem fSipOperations[];

    /**
     * Constructor.
     * 
     */
    public SoaTransactionTraceComplexFilterPanel( final TransactionTracerUserInterface ttui ){
    	super(ttui);
        fTTUI = ttui;
        fGenericServices = ttui.getGenericServices();
    	
    	// -1 means no filter has been chosen with the set filter button yet.
    	fSipSelectedIndex = -1;
    	
    	buildMainPanel();
    }

    /**
     * Read list of TT IntroscopeAgent fields from workstation properties and store them as field types.
     */
    void getSipFilterFields(){
    	// The property is a comma separated list of field names. Tokens are trimmed and empty ones
    	// dropped, so "a, ,b " gives the two fields "a" and "b".
    	String fieldList = fTTUI.getThornhillUserInterface().getPreferencesUI().getPreferencesManager().getPersistentProperties()
    	.getProperty("introscope.workstation.transactiontrace.soafilterfields"); //$NON-NLS-1$

        if( fieldList != null ){
        	fieldList = fieldList.trim();
            LinkedList list = new LinkedList();

        	StringTokenizer st = new StringTokenizer( fieldList, "," ); //$NON-NLS-1$
        	while( st.hasMoreTokens() ){

                String next = st.nextToken().trim();

                if (next.length() > 0) {
                    list.add(new FieldType(next));
                }
            }

        	fFieldTypes = (FieldType[])list.toArray(new FieldType[0]);
        } else {
            // Missing property, warn user and display default list.
            fGenericServices.IGenericServices_getModuleFeedback().info(
                            "PROPERTY 'introscope.workstation.transactiontrace.soafilterfields' MISSING from workstation properties file.  Using default fields."); //$NON-NLS-1$
            // Without the property, the field list comes from SoaTTConstants.TTFields in the same
            // order.
            fFieldTypes = new FieldType[SoaTTConstants.TTFields.length];

            for (int i = 0; i < SoaTTConstants.TTFields.length; i++) {
                fFieldTypes[i] = new FieldType(SoaTTConstants.TTFields[i]);
            }
        }
    }

    /**
     * Make the top panel.
     * 
     */
    private void buildTopPanel(){
        // Create the top panel with field name, operator, filter string, case sensitivity combo boxes.
    	fTopPanel = new JPanel();

        fTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        //Create the field name combo box.  Fix its visual width with a prototype value.
        fSipFieldNameComboBox = new ExtendedJComboBox(fGenericServices, fFieldTypes);
        // The prototype fixes the combo box width at twenty characters, whatever the length of the
        // field names.
        fSipFieldNameComboBox.setPrototypeDisplayValue("01234567890123456789"); //$NON-NLS-1$

        //Create the operator combo box with operation codes 0 through 9.
        fSipOperations = new IntegerItem[] { 
                createOperationOptionItem(0), 
                createOperationOptionItem(1), 
                createOperationOptionItem(2), 
                createOperationOptionItem(3), 
                createOperationOptionItem(4), 
                createOperationOptionItem(5),
                createOperationOptionItem(6),
                createOperationOptionItem(7), 
                createOperationOptionItem(8), 
                createOperationOptionItem(9) };

        fSipOperationComboBox = new JComboBox(fSipOperations);
        fSipOperationComboBox
        .addActionListener(new ActionListener(){
        	public void actionPerformed( ActionEvent e ){
        		IntegerItem op = (IntegerItem)fSipOperationComboBox.getSelectedItem();

                // Changing the operator enables or disables the value field and case box. Both
                // also depend on fPanelSelected.
                toggleEnableOfValueField( op.getValue());
                toggleEnableOfCaseBox( op.getValue());
        	}
        });

        //Create the value text field.
        fSipValueTextField = new WilyTextField(fGenericServices, 20);

        //Create the case sensitivity combo box and labels.
        fSipCaseStrings = new String[] {SipIgnoreCaseLabel, SipDontIgnoreCaseLabel };
        // The case index stored with a filter is the position in fSipCaseStrings: 0 is the
        // ignore-case label and 1 is the other.
        fSipCaseComboBox = new ExtendedJComboBox(fGenericServices, fSipCaseStrings);

        //Add the combo boxes, filter string and button to top panel.
        fTopPanel.add(fSipFieldNameComboBox);
        fTopPanel.add(fSipOperationComboBox);
        fTopPanel.add(fSipValueTextField);
        fTopPanel.add(fSipCaseComboBox);

        //Add an "add" button to top panel.  This button adds the specified filter into the
        //filter viewing list.
        fSipFilterList = new LinkedList();
        // fSipListModel holds the display strings and fSipFilterList holds the wrappers. The two
        // are kept parallel, so every add or remove must touch both at the same index.
        fSipListModel = new DefaultListModel();

        fSipAddButton = new JButton(SipAddLabel);
        fTopPanel.add(fSipAddButton);

        fSipAddButton
        .addActionListener(new ActionListener(){
        	public void actionPerformed( ActionEvent e ){
                String text = ""; //$NON-NLS-1$

                // When the value field is disabled (operations 4 and 7), text stays empty and is
                // stored as an empty value.
                if (fSipValueTextField.isEnabled()) {

                    text = fSipValueTextField.getText().trim();
                }

                // The selected index is used as the operation code. This only holds because
                // fSipOperations is built in order with codes 0 through 9, so index 4 is operation
                // 4.
                int operation = fSipOperationComboBox.getSelectedIndex();

                // Check for malformed filters and display error if empty.
                // Operations 4 and 7 take no value.
                if (text.length() == 0 && (4 != operation) && 
                                (7 != operation) ){

                    WilyJDialog.showMessageDialog(
                                    fGenericServices,
                                    null,
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.MalformedFilterDialogMsg"), //$NON-NLS-1$
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.MalformedFilterDialogTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE );

                    return;
                }

                // Operations 8 and 9 take numeric values only.
                if (8 == operation
						|| 9 == operation) {
					// Every character must be a digit, so a sign or decimal point is rejected.
					// Example: "120" passes and "-5" or "1.5" shows the error.
					for (int k = 0; k < text.length(); k++) {
						if (!Character.isDigit(text.charAt(k))) {
							WilyJDialog.showMessageDialog(
										fGenericServices,
										null,
														Messages
																.getString("SoaTransactionTraceComplexFilterPanel.FilterErrorDialogMsg"), //$NON-NLS-1$
														Messages
																.getString("SoaTransactionTraceComplexFilterPanel.FilterErrorDialogTitle"), //$NON-NLS-1$
										JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}

                String fieldName = ((FieldType)fSipFieldNameComboBox.getSelectedItem()).getFieldName();
                int caseIndex = fSipCaseComboBox.getSelectedIndex();
                SimpleFilterWrapper wrapper = null;
                HashMap properties = new HashMap();

                properties.put("fieldname", fieldName); //$NON-NLS-1$
                // Operation and case index are stored as decimal strings, for example "8" and "0".
                properties.put("operation",(new StringBuilder(String.valueOf(operation))).toString()); //$NON-NLS-1$
                properties.put("value", text); //$NON-NLS-1$
                properties.put("casesensitivity", (new StringBuilder(String.valueOf(caseIndex))).toString()); //$NON-NLS-1$
                wrapper = new SimpleFilterWrapper(properties);

                // Add filter to list model for display.  This filter is now ready for use.
                if( !fSipFilterList.contains(wrapper) ){
                    String filter = wrapper.getDisplayString(getStringLocalizer());
                    fSipListModel.addElement(filter);
                    fSipFilterList.add(wrapper);

                    // fElementListComponent is created later in buildLeftListPanel. It is only
                    // used here when the button is clicked, after the panel is built. Selecting
                    // the new last entry fires the selection listener and updates the buttons.
                    fElementListComponent.setSelectedIndex(fSipFilterList.size() - 1);
                }
                else {
                    WilyJDialog.showMessageDialog(
                    		fGenericServices, null,
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogMsg"), //$NON-NLS-1$
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }//buildTopPanel


    /**
     * Build left list panel
     * 
     */
    private void buildLeftListPanel(){
    	fListPanelLeft = new JPanel();
        BoxLayout b1 = new BoxLayout(fListPanelLeft, BoxLayout.Y_AXIS);
        fListPanelLeft.setLayout(b1);

        // Create the list box that will hold the filter list.
        fElementListComponent = new JList(fSipListModel);
        AccessibilityUtils.setWilyOnFocusBorder(fElementListComponent);

        JScrollPane elementListComponentScroller = new JScrollPane(fElementListComponent);
        elementListComponentScroller.setPreferredSize(new Dimension(429, 105));

        fListPanelLeft.add(elementListComponentScroller, BorderLayout.CENTER);

        fElementListComponent.setVisibleRowCount(6);

        fElementListComponent
        .addListSelectionListener(new ListSelectionListener(){

        	public void valueChanged( ListSelectionEvent evt ){
        		// Events sent while the selection is still changing are skipped, so the buttons
        		// are updated once per finished selection.
        		if (evt.getValueIsAdjusting() != false) {
        			return;
        		}
        		// Enable or disable widgets after a change in the list selection.
        		enableDisableWidgets();
        	}
        });

    }// end buildLeftListPanel

    /**
     * Build right list panel
     * 
     */
    private void buildRightListPanel(){
    	// Create the AND, OR, set filter and remove buttons.
    	fSipAndButton = new JButton(SipAndLabel);

    	fSipAndButton
        .addActionListener(new ActionListener(){

        	public void actionPerformed( ActionEvent e ){
        		// The combined filter takes its components in ascending list order. The AND button
        		// is only enabled when more than one entry is selected.
        		int indices[] = fElementListComponent.getSelectedIndices();
                LinkedList wrappers = new LinkedList();

                for (int i = 0; i < indices.length; i++) {

                    wrappers.add((IWrapperFilter)fSipFilterList.get(indices[i]));
                }

                AndFilterWrapper andWrapper = new AndFilterWrapper((IWrapperFilter[])wrappers.toArray(new IWrapperFilter[0]));

                // Add filter to list model for display.  This filter is now ready for use.
                if( !fSipFilterList.contains(andWrapper) ){
                    // The new AND entry is appended and scrolled into view, but the selection is
                    // left on its components.
                    fSipFilterList.add(andWrapper);

                    String filter = andWrapper.getDisplayString(getStringLocalizer());
                    fSipListModel.addElement(filter);

                    int len = fSipListModel.getSize();
                    fElementListComponent.ensureIndexIsVisible(len - 1);
                } else {
                    WilyJDialog.showMessageDialog(
                                    fGenericServices, null,
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogMsg"), //$NON-NLS-1$
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE );
                }
            }
        });

        fSipOrButton = new JButton(SipOrLabel);
        fSipOrButton
        .addActionListener(new ActionListener(){
        	public void actionPerformed( ActionEvent e ){
        		// The OR filter takes the selected entries in ascending list order, like AND.
        		int indices[] = fElementListComponent.getSelectedIndices();
                LinkedList wrappers = new LinkedList();

                for (int i = 0; i < indices.length; i++) {

                    wrappers.add((IWrapperFilter)fSipFilterList.get(indices[i]));
                }

                OrFilterWrapper orWrapper = new OrFilterWrapper( (IWrapperFilter[]) wrappers
                                .toArray( new IWrapperFilter[0] ) );

                // Add filter to list model for display.  This filter is now ready for use.
                if( !fSipFilterList.contains(orWrapper) ){
                    fSipFilterList.add(orWrapper);

                    String filter = orWrapper.getDisplayString(getStringLocalizer());
                    fSipListModel.addElement(filter);
                    int len = fSipListModel.getSize();
                    fElementListComponent.ensureIndexIsVisible(len - 1);
                } else {
                    WilyJDialog.showMessageDialog(
                                    fGenericServices, null,
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogMsg"), //$NON-NLS-1$
                                    Messages.getString("SoaTransactionTraceComplexFilterPanel.DuplicateFiltersDialogTitle"), //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE );
                }
            }
        });

        fSipSetFilterButton = new JButton(SipSetFilterLabel);
        fSipSetFilterButton
        .addActionListener(new ActionListener(){
        	public void actionPerformed( ActionEvent e ){
        		// Only one entry can be chosen here, because enableDisableWidgets enables this
        		// button only for a single selection.
        		int index = fElementListComponent.getSelectedIndex();
                if (index != -1) {
                    String filterString = (String)fSipListModel.getElementAt(index);
                    fSipFilterTextField.setText(filterString);
                	// Moving the caret to 0 keeps the start of a long wrapped filter string in
                	// view.
                	fSipFilterTextField.setCaretPosition(0);
                    AccessibilityUtils.setAccessibleName( fSipFilterTextField, fSipFilterTextField.getText() );
                    // This index is what getTransactionTraceFilter reads. Selecting a row without
                    // pressing this button does not change the active filter.
                    fSipSelectedIndex = index;
                }

            }
        });

        fSipRemoveButton = new JButton(SipRemoveLabel);
        fSipRemoveButton
        .addActionListener(new ActionListener(){
        	public void actionPerformed( ActionEvent e ){
        		// Get selected indices, loop through each index and determine if 
                // part of a list.  If it is then don't allow removal.
                // Note that the elements must be removed in reverse order to prevent
                // reordering!
                int indices[] = fElementListComponent.getSelectedIndices();
 	            // JList returns selected indices in ascending order, so walking them from the end
 	            // removes the highest index first. Each removal then shifts only entries above the
 	            // ones still to be visited, and the remaining indices stay valid for both
 	            // fSipListModel and fSipFilterList.
 	            for( int i = indices.length - 1; i >= 0; i-- ){

                    IWrapperFilter selectedWrapperFilter = (IWrapperFilter) fSipFilterList.get(indices[i]);
                    String selectedIdentifier = selectedWrapperFilter.getIdentifier();

                    boolean elementIsPartOfList = false;
                    // An entry that appears, by identifier, as a component of any entry in the
                    // list cannot be removed on its own. The AND or OR entry that uses it must be
                    // removed first.
                    for(int j = 0; j < fSipFilterList.size(); j++){
                        IWrapperFilter wrapFilter = (IWrapperFilter) fSipFilterList.get(j);

                        IWrapperFilter[] compFilters = wrapFilter.getComponentWrapperFilters();

                        for(int k = 0; k < compFilters.length; k++){
                            if (compFilters[k].getIdentifier().equals(selectedIdentifier)) {
                                elementIsPartOfList = true;
                                break;
                            }
                        }
                        if (elementIsPartOfList == true) {
                            break;
                        }
                    }

                    if (!elementIsPartOfList) {
                        // Before it is removed, see if it's the currently selected one. 
                        // If so, the text in the filter text box needs to be erased.
                        String selection = (String)fSipListModel.getElementAt(indices[i]);
                        // The text area is cleared only when it shows this entry's display string.
                        if( fSipFilterTextField.getText().equals(selection )){
                        	fSipFilterTextField.setText(""); //$NON-NLS-1$
                            AccessibilityUtils.setAccessibleName( fSipFilterTextField, fSipFilterTextField.getText() );
                        }

                        // Keep the chosen filter index pointing at the same filter.
                        if (indices[i] == fSipSelectedIndex) {
                            fSipSelectedIndex = -1;
                        } else if (indices[i] < fSipSelectedIndex) {
                            fSipSelectedIndex--;
                        }
                        
                        // The display model and the wrapper list are removed at the same index so
                        // that entry i of each keeps describing the same filter.
                        fSipListModel.remove(indices[i]);
                        fSipFilterList.remove(indices[i]);

                    } 
                    else {
                    	//Element is part of group and can't be removed by itself.
                        WilyJDialog.showMessageDialog(
                                        fGenericServices, null,
                                        Messages.getString("SoaTransactionTraceComplexFilterPanel.RemoveFilterDialogMsg"), //$NON-NLS-1$
                                        Messages.getString("SoaTransactionTraceComplexFilterPanel.RemoveFilterDialogTitle"), //$NON-NLS-1$
                                        JOptionPane.ERROR_MESSAGE );
                    }
                } //end for

                // After a removal, select the last element if any remain.
                int len = fSipListModel.getSize();

                // After any removal the last remaining entry is selected. That fires the selection
                // listener, which resets the buttons.
                if( len > 0 ){
                	fElementListComponent.setSelectedIndex(len - 1);
                } else {
                    //Deactivate remove and set filter buttons since no elements left on list.
                	fSipRemoveButton.setEnabled(false);
                	fSipSetFilterButton.setEnabled(false);
                }
            }
        });

        // Make all the buttons the same width as the widest.
        Collection buttons = new LinkedList();
        buttons.add(fSipAndButton);
        buttons.add(fSipOrButton);
        buttons.add(fSipAddButton);
        buttons.add(fSipSetFilterButton);
        buttons.add(fSipRemoveButton);

        // fSipAddButton is included so it matches the list buttons, although it sits in the top
        // panel rather than fListPanelRight.
        Dimension d = getWidestButtonSize(buttons);

        fSipAndButton.setPreferredSize(d);
        fSipOrButton.setPreferredSize(d);
        fSipAddButton.setPreferredSize(d);
        fSipRemoveButton.setPreferredSize(d);
        fSipSetFilterButton.setPreferredSize(d);

        fListPanelRight = new JPanel(new GridBagLayout());
        GridBagConstraints gbc1 = new GridBagConstraints();

        gbc1.fill = GridBagConstraints.VERTICAL;
        gbc1.insets = new Insets(3,0,0,0);
        gbc1.gridx = 0;

        gbc1.gridy = 0;
        fListPanelRight.add(fSipAndButton, gbc1);
        gbc1.gridy = 1;
        fListPanelRight.add(fSipOrButton, gbc1);
        gbc1.gridy = 2;
        fListPanelRight.add(fSipRemoveButton, gbc1);
        gbc1.gridy = 3;
        fListPanelRight.add(fSipSetFilterButton, gbc1);

    }// end buildRightListPanel

    /**
     * Build text panel
     * 
     */
    private void buildTextPanel(){
        // Create the text pane.
    	fTextPanel = new JPanel();
        fTextPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        fSipFilterTextField = new JTextArea(1,58);
        fSipFilterTextField.setEditable(false);
        fSipFilterTextField.setEnabled(true);
        fSipFilterTextField.setLineWrap(true);
        AccessibilityUtils.setWilyOnFocusBorder( fSipFilterTextField );

        JScrollPane filterTextFieldScroller = new JScrollPane(fSipFilterTextField);
        filterTextFieldScroller.setPreferredSize(new Dimension(454, 60));
        JLabel textLabel = new JLabel(SipFilterText);
        AccessibilityUtils.setWilyOnFocusBorder(textLabel);
        fTextPanel.add(textLabel);
        fTextPanel.add(filterTextFieldScroller, BorderLayout.CENTER);

    }//end buildTextPanel

    /**
     * Order matters. The field types must be read before buildTopPanel creates the field combo
     * box. buildTopPanel creates fSipListModel, which the list in buildLeftListPanel wraps, and
     * fSipAddButton, which buildRightListPanel sizes.
     */
    private void buildMainPanel(){
        // Set up the field names from workstation properties.
        getSipFilterFields();

        // Call the functions that build each of the four panels.
        buildTopPanel();
        buildTextPanel();
        buildLeftListPanel();
        buildRightListPanel();

        // Add the left and right list panels to this panel.
        fListPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fListPanel.add(fListPanelLeft);
        fListPanel.add(fListPanelRight);

        // Stack the panels vertically.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(fTopPanel);
        add(fListPanel);
        add(fTextPanel);

        //Turn off some buttons at the beginning.
        fSipAndButton.setEnabled(false);
        fSipOrButton.setEnabled(false);
        fSipAddButton.setEnabled(false);
        fSipRemoveButton.setEnabled(false);
        fSipSetFilterButton.setEnabled(false);

    }//end buildMainPanel

    /**
     * Calculate the maximum size of the jbuttons
     * 
     */
    public Dimension getWidestButtonSize( Collection<JButton> buttons ){

        JButton[] buttonArray = buttons.toArray(new JButton[0]);

        Dimension d = null;

        // The result is the preferred size of the widest button, including that button's height.
        // An empty collection returns null.
        for( JButton button:buttonArray ){
            Dimension local = button.getPreferredSize();

            assert local != null;

            if (d == null) {
                d = local;
            } else if (local.width > d.width) {
                d = local;
            }
        }
        return d;
    }

    /**
     * Enable the correct widgets.
     * 
     */
    private void enableDisableWidgets(){
        //Get the number of selected list elements.
    	int num = fElementListComponent.getSelectedIndices().length;

        // With one entry selected it can be set or removed. With several selected it can be
        // combined with AND or OR, or removed. With none selected, or the panel not selected, all
        // four are disabled. The add button is not handled here.
        if (fPanelSelected == true) {
            if (num == 1) {
            	fSipSetFilterButton.setEnabled(true);
            	fSipRemoveButton.setEnabled(true);
            	fSipAndButton.setEnabled(false);
            	fSipOrButton.setEnabled(false);
            } else if (num > 1) {
                fSipSetFilterButton.setEnabled(false);
            	fSipRemoveButton.setEnabled(true);
            	fSipAndButton.setEnabled(true);
            	fSipOrButton.setEnabled(true);
            } else if (num == 0) {
                fSipSetFilterButton.setEnabled(false);
            	fSipRemoveButton.setEnabled(false);
            	fSipAndButton.setEnabled(false);
            	fSipOrButton.setEnabled(false);
            }
        } else {
            fSipSetFilterButton.setEnabled(false);
        	fSipRemoveButton.setEnabled(false);
        	fSipAndButton.setEnabled(false);
        	fSipOrButton.setEnabled(false);
        }
    }//end enableDisableWidgets


    public void IStateSaver_restoreState( Map args, String frameName ){
        // The value text is restored before the try block, so it is restored even when the user
        // properties cannot be read.
        fSipValueTextField.IStateSaver_restoreState(args, "TTSessionDialog.SipValueText");        //$NON-NLS-1$
        try{
            ThornhillUserProperties props = fTTUI.getConsole().getAllManagersHandle().getAgentManager()
                            .getThornhillUser().getThornhillUserProperties();

            String field = props.getTrimmedProperty("TTSessionDialog.SipField"); //$NON-NLS-1$

            // We have fSipFieldNameComboBox's field in a string.  Now
            // find this string and select it.
            if( field != null ){
                // The saved field is matched by ID. If it is no longer in fFieldTypes, the current
                // selection stays.
                for (int i = 0; i < fFieldTypes.length; ++i) {
                    if (fFieldTypes[i].getID().equals(field)) {
                        fSipFieldNameComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            String val = props.getTrimmedProperty("TTSessionDialog.SipOperator"); //$NON-NLS-1$
            if( val != null ){
                //Do this manually since it is an integer.
                Integer operatorIntegerValue = new Integer(val.toString());

                // The operator is matched by its code, not by position in the combo box.
                selectItemValue( fSipOperationComboBox, operatorIntegerValue.intValue() );
            }

            //Get wrapper filters out of Thornhill Properties
            IWrapperFilter wrapperFilterArray[] = WrapperFilterSerializerDeserializer.deserialize(
						fGenericServices, props);

 			// Restored filters are appended after any entries already in the list. Their display
 			// strings are rebuilt with the current localizer.
 			for( int i = 0; i < wrapperFilterArray.length; i++ ){

                IWrapperFilter wrapper = wrapperFilterArray[i];
                String filter = wrapper.getDisplayString(getStringLocalizer());
                
                fSipListModel.addElement(filter);
                fSipFilterList.add(wrapper);
            }

            if( fSipListModel.size() > 0 ){
                //Select the first filter.
            	fElementListComponent.setSelectedIndex(0);
            }
        } catch (ServerNotAvailableException e) {
            // An unavailable server is only logged. Any other failure is logged and also shown to
            // the user.
            fGenericServices.IGenericServices_getModuleFeedback().error(e);
        } catch (Throwable e) {
        	// Stored filters could not be restored: log the error and tell the user.
        	fGenericServices.IGenericServices_getModuleFeedback().error(e);
        	
        	WilyJDialog.showMessageDialog(
                fGenericServices,
                null,
                Messages.getString("SoaTransactionTraceComplexFilterPanel.SipFilterDialogMsg"), //$NON-NLS-1$
                Messages.getString("SoaTransactionTraceComplexFilterPanel.SipFilterDialogTitle"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE );
        }

    }//end IStateSaver_restoreState

    public void IStateSaver_saveState( Map props, String frameName ){

        try{

            // get selected item
            IntegerItem operatorIntegerItem = (IntegerItem)fSipOperationComboBox.getSelectedItem();
            int operatorIntegerValue = operatorIntegerItem.getValue();

            // get the selected field
            FieldType fieldTypeItem = (FieldType)fSipFieldNameComboBox.getSelectedItem();

            ThornhillUserProperties tup = getTransactionTraceUI().getConsole()
                            .getAllManagersHandle().getAgentManager().getThornhillUser()
                            .getThornhillUserProperties();
            // Store operator and fieldname int ThornhillUser Properties.
            // Note that the operator is an integer . . . set this one by hand manually.
            tup.setProperty("TTSessionDialog.SipOperator", (new Integer(operatorIntegerValue)).toString()); //$NON-NLS-1$
            tup.setProperty("TTSessionDialog.SipField", fieldTypeItem.getID()); //$NON-NLS-1$

            //Store filters in Thornhill Properties
            IWrapperFilter wrapperFilterArray[] = (IWrapperFilter[])fSipFilterList
                            .toArray(new IWrapperFilter[0]);

            WrapperFilterSerializerDeserializer.serialize(fGenericServices, tup, wrapperFilterArray);

        } catch( ServerNotAvailableException snae ){
            fGenericServices.IGenericServices_getModuleFeedback().error(snae);
            
        } catch( IOException ioe ){
        	fGenericServices.IGenericServices_getModuleFeedback().error(ioe);
            
        }            
        
        // The value text is saved after the try block, so it is saved even when storing the user
        // properties fails.
        fSipValueTextField.IStateSaver_saveState(props, "TTSessionDialog.SipValueText"); //$NON-NLS-1$
    }//end IStateSaver_saveState

    private String getFilterStringList(){
        String ret = ""; //$NON-NLS-1$

        int size = fSipFilterList.size();
        for( int i = 0; i < size; i++ ){
            IWrapperFilter wrapper = (IWrapperFilter)fSipFilterList.get(i);

            // Identifiers are joined with ", ", so two filters give "a, b" and an empty list gives
            // "".
            if( i > 0 ){
                ret += ", "; //$NON-NLS-1$
            }
            ret += wrapper.getIdentifier();
        }
        return ret;
    }//end getFilterStringList()

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.ATransactionTraceFilterPanel#getAcceptAction()
	 */
	protected IExtendedAction getAcceptAction(){
		return null;
	}

	/**
	 * Gets the transaction trace filter object for this filter panel.
	 * 
	 * @return the filter
	 */
	public ITransactionTraceFilter getTransactionTraceFilter(){
        // This reads the entry chosen with the set filter button. IValidatable_validate rejects a
        // selected panel whose index is still -1.
        return ((IWrapperFilter)fSipFilterList.get(fSipSelectedIndex)).getFilter();
	}

	/**
	 * Determines if the filter implemented by this object is enabled (i.e.
	 * it should be selectable by users.)
	 * 
	 * @return	<code>true</code> if it is enabled
	 */
	public boolean isFeatureEnabled(){
		return true;
	}	
	public void setPanelSelected( boolean panelSelected ){

        // The flag must be set before the update, because every enable helper reads
        // fPanelSelected.
        fPanelSelected = panelSelected;
        
        // Update GUI based on whether this filter has been selected.
        enableOrDisableFieldsBasedOnFilterSelections();
    }

    public void IValidatable_validate()
            throws ValidationException{
       IValidatable_validate( 0 );
    }//end IValidatable_validate()

    public void IValidatable_validate(int validateMode)
	         throws ValidationException{
	    // Validation fails only when this panel is selected and no filter was chosen with the set
	    // filter button. The mode argument is not used.
	    if( fPanelSelected == true ){
	        if( fSipSelectedIndex < 0){
	            //No filter was selected even though this panel was.
	            SimpleLocalizableMessage filterName = new SimpleLocalizableMessage("");//$NON-NLS-1$
	            SimpleLocalizableMessage reason = new SimpleLocalizableMessage("Please select a filter"); //TODO: Add Internationalize //$NON-NLS-1$
	            throw new ValidationException(filterName, reason);
	        }
	    }
	}//end IValidatable_validate(int)
	
    private void selectItemValue(JComboBox thisComboBox, int value) {
        int len = thisComboBox.getItemCount();
        // Iterate over whole list, comparing value with selected value. 
        for( int i = 0; i < len; i++ ){          
            IntegerItem operation = (IntegerItem) thisComboBox.getItemAt(i);
            if( operation.getValue() == value){

                thisComboBox.setSelectedIndex(i);
                break;
            }
        }
    }
	
	private void enableOrDisableFieldsBasedOnFilterSelections(){
        fSipFieldNameComboBox.setEnabled(fPanelSelected);
        fSipOperationComboBox.setEnabled(fPanelSelected);
        // Set filter and remove are enabled here with the panel. enableDisableWidgets runs
        // afterwards and narrows them to what the current list selection allows.
        fSipSetFilterButton.setEnabled(fPanelSelected);
        fSipRemoveButton.setEnabled(fPanelSelected);
        fSipAddButton.setEnabled(fPanelSelected);
        fSipCaseComboBox.setEnabled(fPanelSelected);
        fElementListComponent.setEnabled(fPanelSelected);
        fSipFilterTextField.setEnabled(fPanelSelected);
        
        // Set value GUI component based on operator selected.
        IntegerItem op;
        op = (IntegerItem) fSipOperationComboBox.getSelectedItem();
        // The value field and case box follow both the panel state and the current operator, as
        // they do when the operator changes.
        toggleEnableOfValueField( op.getValue());
        op = (IntegerItem)fSipOperationComboBox.getSelectedItem();
        toggleEnableOfCaseBox(op.getValue() ); 
        
        enableDisableWidgets();
        
        if (fPanelSelected == true) {
        	// Focus moves to the field combo box only when the panel becomes selected.
        	fSipFieldNameComboBox.requestFocusInWindow();
        }
        
	}
	
    /**
     * Creates an IntegerItem from an SoaTransactionTraceFilter operation.
     */
	private IntegerItem createOperationOptionItem(int item) {
		return new IntegerItem(SoaTransactionTraceFilter.getLocalizedOperationName(getStringLocalizer(), item), item);
	}
	
	private IStringLocalizer getStringLocalizer() {
		return fGenericServices.IGenericServices_getStringLocalizer();
	}
	
	/**
	 * Handles the enable/disable value of Value TextPane.
	 * 
	 */
	private void toggleEnableOfValueField(int operation) {
        boolean valueBoxIsEnabled = true;

        // Operations 4 and 7 take no value, matching the empty-value exception in the add button
        // handler.
        if (4 == operation
                        || 7 == operation) {

            valueBoxIsEnabled = false;
        }

        fSipValueTextField.setEnabled(fPanelSelected && valueBoxIsEnabled);
	}
	
	
    /**
     * Toggles the enableness of the Case Sensitivity combo box by checking the
     * operator passed in.
     * 
     */
    private void toggleEnableOfCaseBox(int operation) {
        boolean caseBoxIsEnabled = true;

        // Case sensitivity does not apply to operations 4 and 7, which have no value, or to 8 and
        // 9, which take numbers only.
        if (4 == operation
                        || 7 == operation
                        || 8 == operation
                        || 9 == operation) {

            caseBoxIsEnabled = false;
        }

        fSipCaseComboBox.setEnabled(fPanelSelected && caseBoxIsEnabled);
    }

	private class FieldType {

        private final String fDisplayName; // FieldType name.

        /**
         * The one name serves as display text, field name and ID. restoreState matches the saved
         * ID against it.
         */
        public FieldType( String name ){
            fDisplayName = name;
        }

        public String getFieldName(){
            return fDisplayName;
        }

        public String toString(){
            return fDisplayName;
        }

        public String getID(){
            return fDisplayName;
        }// end getID()
 
    }

    /**
     * Private class to hold IntegerItems as combo box items.
     *  
     */
    private class IntegerItem {
        private String fDisplayText;
        private int fValue;

        /**
         * The display text is what the combo box shows through toString. The value is the
         * operation code saved in the filter properties.
         */
        IntegerItem(String theDisplayText, int theValue) {
            fDisplayText = theDisplayText;
            fValue = theValue;
        }

        public String getDisplayName() {
            return fDisplayText;
        }

        public int getValue() {
            return fValue;
        }

        public String toString() {
            return fDisplayText;
        }

    }// end Integer Item

}
