/*
 * Builds the parameter filter row of the transaction trace session dialog and turns it into a
 * ParameterValueTransactionTraceFilter. From left to right it holds a parameter type combo, a
 * parameter name field, an operator combo and a value field. Which widgets are enabled depends on
 * fPanelSelected, the chosen type and the chosen operator, and validation only checks fields that
 * are enabled. The two text fields persist through the state container, while the chosen type ID
 * and operator code persist in the user's ThornhillUserProperties.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.ExtendedJComboBox;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComboBox;

public class ParameterTransactionFilterPanel extends ATransactionTraceFilterPanel implements
		KThornhillConsoleStringsKeys, KValidationConstants
{
	private static final long serialVersionUID = 2967504256822006789L;

	/**
	 * Items are ParameterTypeOption instances, so every reader casts the selected item to that
	 * class.
	 */
	private ExtendedJComboBox					fTraceParameterTypeComboBox;
	/**
	 * Items are IntegerItem instances that carry operator codes.
	 */
	private JComboBox 							fTraceParameterOperatorComboBox;
	private WilyTextField						fTraceParameterValueTextField;
	private WilyTextField						fTraceParameterNameTextField;
	/**
	 * Fetched again from the console on each restore or save call, not once at construction.
	 */
	private ThornhillUserProperties				fUserProperties					= null;
	
	public static final String kWindowPrefix = "TTSessionDialog"; //$NON-NLS-1$
	public static final String kTraceParameterNameTextFieldPrefix = ".ParameterNameText"; //$NON-NLS-1$
	public static final String kTraceParameterValueTextFieldPrefix = ".ParameterValueText"; //$NON-NLS-1$
	public static final String kTraceParameterCheckBoxPrefix = ".TraceParameterCheckBox"; //$NON-NLS-1$
    private IGenericServices fGenericServices;
    private TransactionTracerUserInterface fTTUI;
	/**
	 * Defaults to false, so until setPanelSelected(true) is called, the toggle methods keep the
	 * name and value fields disabled and validation passes.
	 */
	private boolean fPanelSelected;
    
	/**
	 * One entry of the type combo: toString supplies the text the combo shows, getID is the key
	 * written to user properties, and getParameterName is the name placed in the filter.
	 */
	private class ParameterTypeOption
	{
		private final String fDisplayName;
		private final String fID;

		public ParameterTypeOption(String displayName, String ID)
		{
			fID = ID;
			fDisplayName = displayName;
		}
		
		public String getParameterName()
		{
			return fID;
		}
			
		public String toString()
		{
			return fDisplayName;
		}
		
		public String getID()
		{
			return fID;
		}
	}

	/**
	 * Type whose filter name is the fixed prefix followed by whatever is typed in the name field,
	 * e.g. "httprequest.header." plus "Accept" gives "httprequest.header.Accept".
	 */
	private class NamedParameterTypeOption extends ParameterTypeOption
	{
		private final String fPrefix;
		
		public NamedParameterTypeOption(String displayName, String prefix)
		{
			super(displayName, prefix);
			fPrefix = prefix;
		}
		
		public String getParameterName()
		{
			// Reads the outer name field at call time, so the result follows later edits.
			return fPrefix + fTraceParameterNameTextField.getText();
		}

		public String getID()
		{
			// Returns only the prefix, so the typed name is not part of the persisted type; the
			// name field restores it on its own.
			return fPrefix;
		}
	}

	/**
	 * Pairs a localized operator label, shown by the combo through toString, with the operator
	 * code passed to the filter.
	 */
	private class IntegerItem
	{
		private String	fDisplayText;
		private int		fValue;
	
		IntegerItem(String displayText, int value)
		{
			fDisplayText = displayText;
			fValue = value;
		}
	
		public int getValue()
		{
			return fValue;
		}
	
		public String toString()
		{
			return fDisplayText;
		}
	}

	public ParameterTransactionFilterPanel(TransactionTracerUserInterface ttUI)
	{
		super(ttUI);
		
		fTTUI = ttUI;
        fGenericServices = ttUI.getGenericServices();
		// The widgets must exist before restore, save, validate or the toggle methods run, since
		// all of them read the fields without null checks.
		createPanelWidgets();		
	}

	public ITransactionTraceFilter getTransactionTraceFilter()
	{
		// Both combos are filled from non-empty arrays, so a selected item is expected to exist
		// when this cast runs.
		int operator = ((IntegerItem) fTraceParameterOperatorComboBox.getSelectedItem()).getValue();
		ParameterTypeOption typeSelection= (ParameterTypeOption) fTraceParameterTypeComboBox.getSelectedItem();
		// For fixed types this is the ID itself, e.g. "URL"; for named types it is the prefix plus
		// the name text.
		String name = typeSelection.getParameterName();
		String value = fTraceParameterValueTextField.getText();
		return new ParameterValueTransactionTraceFilter( operator, name, value );
	}

	@SuppressWarnings("unchecked")
    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		// Keys are built from kWindowPrefix and the field suffix constants.
		fTraceParameterValueTextField.IStateSaver_restoreState(stateContainer, kWindowPrefix + kTraceParameterValueTextFieldPrefix);
		fTraceParameterNameTextField.IStateSaver_restoreState(stateContainer, kWindowPrefix + kTraceParameterNameTextFieldPrefix);
		
		// Must list the same options in the same order as createPanelWidgets, because a match at
		// position i is applied as combo index i.
		ParameterTypeOption[] types =
		{
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogUserIDParameterType" ), "User ID"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogURLParameterType" ), "URL"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogURLQueryParameterType" ), "URL Query"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogSessionIDParameterType" ), "Session ID"), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogRequestHeaderParameterType" ), "httprequest.header."), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogRequestParameterParameterType" ), "httprequest.parameter."), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogSessionAttributeParameterType" ), "httpsession.attribute."), //$NON-NLS-1$ //$NON-NLS-2$
		};
		try
		{
			fUserProperties = fTTUI.getConsole().getAllManagersHandle().getAgentManager().getThornhillUser().getThornhillUserProperties();
			String savedType = fUserProperties.getTTParameterType();
			// If nothing is saved, or no option has the saved ID, the combo keeps its current
			// selection.
			if(savedType != null)
			{
				for (int i = 0; i < types.length; i++)
				{
					if(types[i].getID().equals(savedType))
					{
						fTraceParameterTypeComboBox.setSelectedIndex(i);
						break;
					}
				} 
			}
		}
		catch (ServerNotAvailableException e)
		{
			fGenericServices.IGenericServices_getModuleFeedback().error(e);
		}
		
		// Kept as a separate try block, so the operator is still restored after a
		// ServerNotAvailableException while restoring the type.
		try
		{
			fUserProperties = fTTUI.getConsole().getAllManagersHandle().getAgentManager().getThornhillUser().getThornhillUserProperties();
			int op = fUserProperties.getTTParameterOperator();
			selectItemValue( fTraceParameterOperatorComboBox, op );
		}
		catch (ServerNotAvailableException e)
		{
			fGenericServices.IGenericServices_getModuleFeedback().error(e);
		}
	}

	@SuppressWarnings("unchecked")
    public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		fTraceParameterValueTextField.IStateSaver_saveState(stateContainer, kWindowPrefix + kTraceParameterValueTextFieldPrefix);
		fTraceParameterNameTextField.IStateSaver_saveState(stateContainer, kWindowPrefix + kTraceParameterNameTextFieldPrefix);
		{
			// Reads both selections before the server lookup, so they are captured even if the
			// lookup then fails.
			int operator = ((IntegerItem) fTraceParameterOperatorComboBox.getSelectedItem()).getValue();
			ParameterTypeOption typeSelection = (ParameterTypeOption) fTraceParameterTypeComboBox.getSelectedItem();

			try
			{
				fUserProperties = getTransactionTraceUI().getConsole().getAllManagersHandle().getAgentManager().getThornhillUser().getThornhillUserProperties();
				fUserProperties.setTTParameterOperator(operator);
				// For named types this stores only the prefix, e.g. "httprequest.header.".
				fUserProperties.setTTParameterType( typeSelection.getID() );
			}
			catch (ServerNotAvailableException e)
			{
				fGenericServices.IGenericServices_getModuleFeedback().error(e);
			}
			catch (IOException e)
			{
				fGenericServices.IGenericServices_getModuleFeedback().error(e);
			}
		}
	}
	
	public void setPanelSelected( boolean value )
	{
	    fPanelSelected = value;
	    // Re-applies enablement at once, so toggling the panel updates every widget without
	    // waiting for a combo event.
	    enableOrDisableFieldsBasedOnFilterSelections();
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		// An unselected panel always passes, whatever the fields contain.
		if(fPanelSelected)
		{
			// Trimmed, so a name made only of spaces counts as empty.
			String name = fTraceParameterNameTextField.getText().trim();
	
			// The name field is disabled for the four fixed types, so this check only applies to
			// named types; it runs before the value check, so the name error is reported first.
			if(fTraceParameterNameTextField.isEnabled() && name.length() == 0)
			{
				// Moves focus to the field that failed so the user can correct it.
				fTraceParameterNameTextField.requestFocus();
				ILocalizableMessage msg = new SimpleLocalizableMessage("ITTSessionDialogInvalidParameterNameMsg"); //$NON-NLS-1$

				throw new ValidationException(msg, false);
			}
	
			String value = fTraceParameterValueTextField.getText().trim();
	
			// Skipped when the chosen operator disables the value field.
			if(fTraceParameterValueTextField.isEnabled() && value.length() == 0)
			{
				fTraceParameterValueTextField.requestFocus();

				ILocalizableMessage msg = new SimpleLocalizableMessage("ITTSessionDialogInvalidParameterValueMsg"); //$NON-NLS-1$

				throw new ValidationException(msg, false);
			}
		}
	}
	
	public void IValidatable_validate()  throws ValidationException
	{
		// Delegates with no constraint flags; the flags are not read by the overload.
		IValidatable_validate( 0 );
	}

	private void createPanelWidgets()
	{
		//Configure the panel.
		this.setLayout( new FlowLayout( FlowLayout.LEFT ) );
		
		ParameterTypeOption[] types =
		{
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogUserIDParameterType" ), "User ID"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogURLParameterType" ), "URL"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogURLQueryParameterType" ), "URL Query"), //$NON-NLS-1$ //$NON-NLS-2$
			new ParameterTypeOption(getLocalizedString( "ITTSessionDialogSessionIDParameterType" ), "Session ID"), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogRequestHeaderParameterType" ), "httprequest.header."), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogRequestParameterParameterType" ), "httprequest.parameter."), //$NON-NLS-1$ //$NON-NLS-2$
			new NamedParameterTypeOption(getLocalizedString( "ITTSessionDialogSessionAttributeParameterType" ), "httpsession.attribute."), //$NON-NLS-1$ //$NON-NLS-2$
		};
		// The combo starts on its first entry.
		fTraceParameterTypeComboBox = new ExtendedJComboBox( fGenericServices, types );
		add( fTraceParameterTypeComboBox );

		// Created before the type listener is added, because that listener enables or disables
		// this field.
		fTraceParameterNameTextField = new WilyTextField( fGenericServices, 20 );
		fTraceParameterTypeComboBox.addActionListener( new ActionListener() {
	    	public void actionPerformed(ActionEvent e)
	    	{
	    		toggleTraceParameterNameBasedOnTypeSelection();
	    	}
	    } );
		// Starts disabled, matching the fixed type that is first in the list.
		fTraceParameterNameTextField.setEnabled( false );
		add( fTraceParameterNameTextField );

		// Mixes plain operator codes with codes derived through the two-argument getOperationType,
		// in the order they appear in the combo.
		IntegerItem[] operations = 
		{
			createParameterOptionItem( 0 ),
			createParameterOptionItem( ParameterValueTransactionTraceFilter.getOperationType( 0, true ) ),
			createParameterOptionItem( 3 ),
			createParameterOptionItem( ParameterValueTransactionTraceFilter.getOperationType( 3, true ) ),
			createParameterOptionItem( 1 ),
			createParameterOptionItem( 2 ),
			createParameterOptionItem( 4 ),
			createParameterOptionItem( ParameterValueTransactionTraceFilter.getOperationType( 4, true) )
		};
		fTraceParameterOperatorComboBox = new JComboBox( operations );
		add( fTraceParameterOperatorComboBox );
		
		fTraceParameterValueTextField = new WilyTextField( fGenericServices, 25 );
		add( fTraceParameterValueTextField );

		// Added after the value field exists, because the handler changes that field's enabled
		// state.
		fTraceParameterOperatorComboBox.addActionListener( new ActionListener() {
	    	public void actionPerformed(ActionEvent e)
	    	{
	    		IntegerItem option = (IntegerItem) fTraceParameterOperatorComboBox.getSelectedItem();
				toggleEnableOfParameterValueField( option.getValue() );
	    	}
	    } );
	}

	/**
	 * Selects the first item whose code equals value; if none matches, the selection is left as it
	 * was.
	 */
	private void selectItemValue(JComboBox comboBox, int value)
	{
		int itemCount = comboBox.getItemCount();
		for(int i = 0; i < itemCount; i++)
		{
			IntegerItem item = (IntegerItem) comboBox.getItemAt(i);
			if(item.getValue() == value)
			{
				comboBox.setSelectedIndex(i);
				return;
			}
		}
	}
	
	public void enableOrDisableFieldsBasedOnFilterSelections()
	{
		// The two combos depend only on fPanelSelected, while the two text fields also depend on
		// the current selections.
		fTraceParameterTypeComboBox.setEnabled( fPanelSelected );
		fTraceParameterOperatorComboBox.setEnabled( fPanelSelected );
		toggleTraceParameterNameBasedOnTypeSelection();
		toggleEnableOfParameterValueField(((IntegerItem) fTraceParameterOperatorComboBox.getSelectedItem()).getValue());
	}
	
	private IntegerItem createParameterOptionItem(int value)
	{
		// The label comes from the filter class's own localization of the code, so the combo text
		// and the filter's operator naming stay in step.
		return new IntegerItem(ParameterValueTransactionTraceFilter.getLocalizedOperationName(getStringLocalizer(), value), value);
	}

	private IStringLocalizer getStringLocalizer()
	{
		return fGenericServices.IGenericServices_getStringLocalizer();
	}
	
	private String getLocalizedString(String key)
	{
		return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString( key );
	}

	private void toggleEnableOfParameterValueField(int parameter)
	{
	    // Normalizes the code with the one-argument getOperationType, so items built with the
	    // two-argument form are compared on their normalized code.
	    parameter = ParameterValueTransactionTraceFilter.getOperationType( parameter );
	    
		boolean val = 4 != parameter;
		// The value field is enabled only when the panel is selected and the normalized code is
		// not 4.
		fTraceParameterValueTextField.setEnabled( fPanelSelected && val);
	}

	private void toggleTraceParameterNameBasedOnTypeSelection()
	{
		if( !fPanelSelected )
		{
			fTraceParameterNameTextField.setEnabled( false );
		}
		else
		{
			String value = ((ParameterTypeOption) fTraceParameterTypeComboBox.getSelectedItem()).getID();
			// These four IDs take no name; for any other ID, such as "httprequest.parameter.", the
			// name field is enabled so the suffix can be typed.
			boolean disableParameterName = "User ID".equals(value) //$NON-NLS-1$
										|| "URL".equals(value) //$NON-NLS-1$
										|| "Session ID".equals(value) //$NON-NLS-1$
										|| "URL Query".equals(value); //$NON-NLS-1$
	
			fTraceParameterNameTextField.setEnabled( !disableParameterName );
		}
	}
}
