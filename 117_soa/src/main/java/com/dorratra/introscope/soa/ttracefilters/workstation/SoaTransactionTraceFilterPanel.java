/*
 * Presents one filter condition as a row of three widgets: a field combo box, an operator combo
 * box and a value text field. It turns the current selections into a SoaTransactionTraceFilter.
 * The field list comes from a workstation property or falls back to two defaults, and operator
 * items carry integer IDs with localized labels. The chosen field and operator persist as user
 * properties, while the value text persists through the dialog property map. setPanelSelected
 * decides which widgets are enabled and whether validation applies.
 */
package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ATransactionTraceFilterPanel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJComboBox;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComboBox;

public class SoaTransactionTraceFilterPanel extends ATransactionTraceFilterPanel {

    private static final long serialVersionUID = 1967409856822106780L;
    /**
     * Starts false, so validation passes until setPanelSelected(true) is called.
     */
    private boolean fPanelSelected;
    private IGenericServices fGenericServices;
    private JComboBox fSipOperatorComboBox;
    private ExtendedJComboBox fSipTypeComboBox;
    private WilyTextField fSipValueTextField;
    private ThornhillUserProperties fUserProperties;
    private TransactionTracerUserInterface fTTUI;
    /**
     * Filled by getSipFilterFields before the field combo is built. Its indexes match the combo's,
     * which restore relies on.
     */
    private FieldType [] fFieldTypes;

    public SoaTransactionTraceFilterPanel(TransactionTracerUserInterface ttUI) {
        super(ttUI);
        // Both fields are set before createPanelWidgets, which reads them to load the field list
        // and the operator labels.
        fTTUI = ttUI;
        fGenericServices = ttUI.getGenericServices();
        createPanelWidgets();
    }
    
    void getSipFilterFields(){
        // list of fields to use in the combo box is specified in the workstation properties file
        String propertyName = "introscope.workstation.transactiontrace.soafilterfields";
        // get "introscope.workstation.transactiontrace.soafilterfields" from the workstation properties
        String fieldstring = fTTUI.getThornhillUserInterface().getPreferencesUI().getPreferencesManager().getPersistentProperties().getProperty(propertyName);
        // Only a missing property falls back to the defaults; a property that is present but blank
        // yields an empty field list.
        if (null!=fieldstring) {
            // parse this field
            fieldstring = fieldstring.trim();
            LinkedList fields = new LinkedList();
            // separate by commas
            StringTokenizer st = new StringTokenizer(fieldstring, ",");
            while (st.hasMoreTokens()){
                String s = st.nextToken().trim();
                // Blank tokens are skipped. For example, "Namespace, ,OperationName" yields two
                // fields, because the middle token trims to empty.
                if (s.length() > 0) {
                    fields.add(new FieldType(s));
                }
            }
            // put these tokens in the combo box
            fFieldTypes = (FieldType[])fields.toArray(new FieldType[0]);
        } else {
            // put a warning in the console log
            fGenericServices.IGenericServices_getModuleFeedback().info(SoaTTConstants.kMissingFieldProperty);
                            
            // fall back to the default fields
            fFieldTypes = new FieldType[] {
                    new FieldType(SoaTTConstants.TTNamespace),
                    new FieldType(SoaTTConstants.TTOperationName)
                    };            
        }
    }

    private void createPanelWidgets() {
        
        getSipFilterFields();

        setLayout(new FlowLayout(FlowLayout.LEFT));
        fSipTypeComboBox = new ExtendedJComboBox(fGenericServices, fFieldTypes);
        add(fSipTypeComboBox);
        // Items appear in this order rather than by ID. Code that selects an operator must
        // therefore search by value, as selectItemValue does, not by index.
        final IntegerItem [] values =
        {
            createParameterOptionItem(0),
            createParameterOptionItem(5),
            createParameterOptionItem(3),
            createParameterOptionItem(6),
            createParameterOptionItem(1),
            createParameterOptionItem(2),
            createParameterOptionItem(4),
            createParameterOptionItem(7)
        };
        fSipOperatorComboBox = new JComboBox(values);
        add(fSipOperatorComboBox);
        final int SIP_VALUE_COLS = 25;
        fSipValueTextField = new WilyTextField(fGenericServices, SIP_VALUE_COLS);
        add(fSipValueTextField);
        // Re-evaluates the value field whenever the operator changes, since one operator takes no
        // value.
        fSipOperatorComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e_p) {
                int operation = ((IntegerItem)fSipOperatorComboBox.getSelectedItem()).getValue();
                toggleEnableOfValueField(operation);
            }

        });

    }

    public void IStateSaver_restoreState(Map dialogPropertyLookup, String windowNamePrefix) {

        // Uses the fixed key TTSessionDialog.SipValueText instead of windowNamePrefix so that it
        // matches saveState. It runs before the try, so the value is restored even if the server
        // is unavailable.
        fSipValueTextField.IStateSaver_restoreState(dialogPropertyLookup, SoaTTConstants.kWindowPrefix + SoaTTConstants.kSipValueTextFieldPrefix);

        try {
            fUserProperties =
                fTTUI.getConsole().getAllManagersHandle().getAgentManager().getThornhillUser()
                    .getThornhillUserProperties();
            final String sipField = fUserProperties.getTrimmedProperty(SoaTTConstants.kSipField);
            if (null != sipField) {
                for (int i = 0; i < fFieldTypes.length; i++)
                {
                    // Matches the saved ID against the configured fields. If the field list no
                    // longer contains it, the combo keeps its current selection.
                    if (fFieldTypes[i].getID().equals(sipField)) {
                      fSipTypeComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            final String sipOperator = fUserProperties.getTrimmedProperty(SoaTTConstants.kSipOperator);

             if (null != sipOperator) {
                 // Parsed from the decimal string that saveState writes, then located by value.
                 int operator = new Integer(sipOperator).intValue();
                 selectItemValue(fSipOperatorComboBox, operator);
             }
        } catch (ServerNotAvailableException sna_p) {
            // Reported through module feedback; restoring stops at the first server failure.
            fGenericServices.IGenericServices_getModuleFeedback().error(sna_p);
        }
    }

    public void IStateSaver_saveState(Map dialogPropertyLookup, String windowNamePrefix) {
        try {
            // Selections are read before the server is contacted. If setting the operator throws
            // IOException, the field is not saved either, but the value text below is saved
            // regardless.
            final int operationSelected = ((IntegerItem)fSipOperatorComboBox.getSelectedItem()).getValue();
            final FieldType fieldSelected = (FieldType)fSipTypeComboBox.getSelectedItem();
            fUserProperties =
                getTransactionTraceUI().getConsole().getAllManagersHandle().getAgentManager().getThornhillUser()
                    .getThornhillUserProperties();
            fUserProperties.setProperty(SoaTTConstants.kSipOperator, new Integer(operationSelected).toString());
            fUserProperties.setProperty(SoaTTConstants.kSipField, fieldSelected.getID());
        } catch (ServerNotAvailableException sna_p) {
            fGenericServices.IGenericServices_getModuleFeedback().error(sna_p);
        } catch (IOException ie_p) {
            fGenericServices.IGenericServices_getModuleFeedback().error(ie_p);
        }

        // Save the state of the value text field
        fSipValueTextField.IStateSaver_saveState(dialogPropertyLookup, SoaTTConstants.kWindowPrefix + SoaTTConstants.kSipValueTextFieldPrefix);

    }

    protected IExtendedAction getAcceptAction() {
        return  null;
    }


    /**
     * Builds a fresh filter from the widgets' current state. For example, field Namespace,
     * operator ID 0 and text abc give the map {fieldname=Namespace, operation=0, value=abc}. The
     * text is passed untrimmed.
     */
    public ITransactionTraceFilter getTransactionTraceFilter() {
        int operationID = ((IntegerItem)fSipOperatorComboBox.getSelectedItem()).getValue();
        String fieldItem = ((FieldType)fSipTypeComboBox.getSelectedItem()).getFieldName();
        String fieldValue =  fSipValueTextField.getText();
        Map filterMap = new HashMap();
        filterMap.put("fieldname", fieldItem);
        filterMap.put("operation", new Integer(operationID));
        filterMap.put("value", fieldValue);
        
        return new com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter(filterMap);
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Enablement is refreshed at once, so the widgets follow the new selection state.
     */
    public void setPanelSelected(boolean selected_p) {
        fPanelSelected = selected_p;
        enableOrDisableFieldsBasedOnFilterSelections();
    }

    public void IValidatable_validate() throws ValidationException {
        IValidatable_validate(SoaTTConstants.kValidationNoConstraints);
    }

    /**
     * constraints_p is not consulted. A value that is empty after trimming fails only when the
     * panel is selected and the value field is enabled, and focus moves to the field before the
     * exception is thrown.
     */
    public void IValidatable_validate(int constraints_p) throws ValidationException {
        if (fPanelSelected) {
            final String sipValue = fSipValueTextField.getText().trim();
            if (fSipValueTextField.isEnabled() && sipValue.length() == 0) {
                fSipValueTextField.requestFocus();
                final SimpleLocalizableMessage localizableMessage1 =
                    new SimpleLocalizableMessage(SoaTTConstants.kITTSessionDialogPleaseEnterAPrefix);
                final SimpleLocalizableMessage localizableMessage2 =
                    new SimpleLocalizableMessage(SoaTTConstants.kITTSessionDialogValueForSelectedField);
                throw new ValidationException(localizableMessage1, localizableMessage2);
            }
        }
    }

    /**
     * Selects the given value in the supplied list
     *
     * @param comboBox_p the combo box to select desired value
     * @param desiredVal_p the desired value
     */
    private void selectItemValue(JComboBox comboBox_p, int desiredVal_p) {
        // Linear search by item value; if no item matches, the selection is left unchanged.
        final int numberOfComboBoxItems = comboBox_p.getItemCount();
        for (int i = 0; i < numberOfComboBoxItems; i++)
        {
            int comboBoxVal = ((IntegerItem)comboBox_p.getItemAt(i)).getValue();
            if (comboBoxVal == desiredVal_p) {
                comboBox_p.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * If the panel is selected then enable the other panel fields so the user can interact with it. Otherwise disable
     * the remaining fields so the user can see that they are currently not available for change.
     */
    private void enableOrDisableFieldsBasedOnFilterSelections() {
        fSipTypeComboBox.setEnabled(fPanelSelected);
        fSipOperatorComboBox.setEnabled(fPanelSelected);
        // The value field is not set from fPanelSelected alone, because it also depends on the
        // selected operator.
        int operation = ((IntegerItem)fSipOperatorComboBox.getSelectedItem()).getValue();
        toggleEnableOfValueField(operation);

    }


    private IntegerItem createParameterOptionItem(int optionType) {
        // Labels each ID with SoaTransactionTraceFilter's localized name for that operation.
        return new IntegerItem(SoaTransactionTraceFilter.getLocalizedOperationName(getStringLocalizer(), optionType), optionType);
    }

    private IStringLocalizer getStringLocalizer() {
        return fGenericServices.IGenericServices_getStringLocalizer();
    }

    private void toggleEnableOfValueField(int operation) {
        // operation 4 takes no value
        final boolean enableForOperator = (4 != (operation));
        // For example, a selected panel with operator 0 enables the field. A selected panel with
        // operator 4, or any operator while the panel is unselected, disables it.
        fSipValueTextField.setEnabled(fPanelSelected && enableForOperator);
    }

    /**
     * Pairs an operator's localized label with its integer ID; toString supplies the label shown
     * in the combo box.
     */
    private class IntegerItem {
        private String fDisplayText;
        private int fValue;

        IntegerItem(String str_p, int val_p) {
            fDisplayText = str_p;
            fValue = val_p;
        }
    
        public int getValue() {
            return fValue;
        }
    
        public String toString() {
            return fDisplayText;
        }
    }

    /*
     * A field shown in the field combo box, identified by its display name.
     */
    private class FieldType
    {
        /**
         * One string serves as display text, field name and persisted ID. The configured label is
         * therefore put into the filter map as fieldname, saved as the kSipField property and
         * compared on restore.
         */
        private final String fDisplayName;
        
        public FieldType(String displayName_p)
        {
            super();
            fDisplayName = displayName_p;
        }

        public String getFieldName()
        {
            return fDisplayName;
        }

        public String toString()
        {
            return fDisplayName;
        }
        
        public String getID()
        {
            return fDisplayName;
        }
                
    }
    
}
