/*
 * Lets the user set a transaction duration threshold as a number plus a seconds or milliseconds
 * unit, and turns it into a ThresholdTransactionTraceFilter measured in milliseconds. While the
 * panel is selected, validation rejects unparsable values and anything over 600 seconds. The unit
 * choice is saved to and restored from a state map under fixed keys. Accepting runs a compound
 * action: the first step decides whether to warn about a sub-second threshold, and the second
 * shows the warning dialog, where the user can cancel or stop future warnings.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyTimeTextField;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel to define a threshold transaction trace session
 */
public class ThresholdTransactionFilterPanel extends ATransactionTraceFilterPanel implements KThornhillConsoleStringsKeys,
		KValidationConstants
{
	
	private static final long serialVersionUID = 7969704256656156786L;

	/**
	 * Milliseconds per unit; these are the combo item values and the number stored as the
	 * threshold type.
	 */
	private static final int kUnitsSeconds = 1000;
	private static final int kUnitsMillis = 1;
	
	/**
	 * Default threshold value
	 */
	private static final int kDefaultThresholdValue = 5;
	
	/**
	 * Width of threshold field
	 */
	private static final int kThresholdFieldColumns = 7;
	
	/**
	 * Thresholds below this value, in milliseconds, cause a warning about the limits on traceable 
	 * transactions to be shown to the user
	 */
	private static final int kThresholdWarningCutoff = 1000;
	
	/**
	 * Default units for the threshold
	 */
	private static final int kDefaultThresholdUnits = 1000;
	
	/**
	 * Remember the previous units in case of a user changed units.
	 */
	private int fPreviousThresholdUnits = kDefaultThresholdUnits;
	
	private WilyTimeTextField fThresholdField;
	private JComboBox fThresholdUnits;	
	private IGenericServices fGenericServices;
	
	//Keys for saving/recalling state from properties 
	public static final String kWindowPrefix = "TTSessionDialog";
	/**
	 * Each suffix is appended to kWindowPrefix, giving keys such as
	 * "TTSessionDialog.ThresholdType".
	 */
	public static final String kTraceThresholdCheckBoxPrefix = ".TraceThresholdCheckBox";
	public static final String kTraceThresholdTextFieldPrefix = ".ThresholdValueText";
	public static final String kTraceThresholdTypePrefix = ".ThresholdType";
	
	private ThornhillUserProperties fUserProperties;
	private TransactionTracerUserInterface fTTUI;
	/**
	 * Gates validation and the low-threshold warning; a deselected panel neither validates nor
	 * warns.
	 */
	private boolean fPanelSelected;


	/**
	 * Creates the threshold filter panel that defines a threshold transaction trace session
	 *
	 */
	public ThresholdTransactionFilterPanel(TransactionTracerUserInterface ttUI)
	{
		super(ttUI);
		fTTUI = ttUI;
		fGenericServices = ttUI.getGenericServices();
		createPanelWidgets();
	}


	private void createPanelWidgets()
	{
		// Starts at value 5 with a 1000 ms multiplier, that is 5 seconds (5000 ms).
		fThresholdField = new WilyTimeTextField(getGenericServices(), kDefaultThresholdValue, kDefaultThresholdUnits, kThresholdFieldColumns);
		// Selects the default text so that the user's first keystroke replaces it.
		fThresholdField.selectAll();

		fThresholdUnits = new JComboBox(new IntegerItem[] {new IntegerItem(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTSessionDialogThresholdUnitsSeconds"), kUnitsSeconds),
				new IntegerItem(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTSessionDialogThresholdUnitsMilliseconds"), kUnitsMillis) });

		fThresholdUnits.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				// The combo fires on every selection action, including re-picking the same unit;
				// comparing with the previous unit skips needless conversion.
				int unitMultiplier = getCurrentUnits();
				if (unitMultiplier != fPreviousThresholdUnits)
				{
					try
					{
						fThresholdField.setUnits(unitMultiplier);
					}
					catch (NumberFormatException e1)
					{
						// When the current text cannot be parsed, sets the stored time to
						// unitMultiplier milliseconds (1000 for seconds, 1 for milliseconds), i.e.
						// one of the new unit, before switching.
						fThresholdField.setTimeValueInMilliseconds(unitMultiplier);
						fThresholdField.setUnits(unitMultiplier);
					}
					// Recorded only after the field accepted the change, so the next comparison
					// uses the unit actually shown.
					fPreviousThresholdUnits = unitMultiplier;
				}
			}
		});
		
		setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JLabel label = new JLabel(getLocalizedString("ITTSessionDialogThresholdPeriod"));
		// Gives the field an accessible name, because the visible label is not tied to it.
		AccessibilityUtils.setFormFieldAccessibleTitle(getLocalizedString("ITTSessionDialogThresholdPeriod"), fThresholdField);
		add(label);
		add(fThresholdField);
		add(fThresholdUnits);

		// The panel starts active, with both controls enabled.
		setPanelSelected(true);
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
			
		// Restore control state
		
		String thresholdType = (String)stateContainer.get(kWindowPrefix + kTraceThresholdTypePrefix);
		// Restores only the unit choice. setSelectedIndex fires the combo listener, so the field
		// value is converted to the restored unit. A malformed number makes parseInt throw.
		if (thresholdType != null)
		{
			int type = Integer.parseInt(thresholdType);
			selectItemValue(fThresholdUnits, type);
		}

		// An empty field falls back to the default value 5 in whichever unit is now selected.
		if (StringUtils.isEmpty(fThresholdField.getText()))
		{
			fThresholdField.setIntValue(kDefaultThresholdValue);
		}
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
				
		// Save control state
		fThresholdField.IStateSaver_saveState(stateContainer, kWindowPrefix + kTraceThresholdTextFieldPrefix);
		// Saves the unit as its multiplier string, "1000" or "1", which restoreState parses back.
		IntegerItem thresholdItem = (IntegerItem)fThresholdUnits.getSelectedItem();
		if (thresholdItem != null)
		{
			stateContainer.put(kWindowPrefix + kTraceThresholdTypePrefix, Integer.toString(thresholdItem.getValue()));		
		}

	}
	
	/**
	 * Determine if this panel is the active one (due to a user selection) 
	 * @return true if this panel is active 
	 */
	public boolean isPanelSelected()
	{
		return fPanelSelected;
	}
	
	public void setPanelSelected(boolean value)
	{
		fPanelSelected = value;
		// Goes through this class's setEnabled override, which enables or disables just the field
		// and the combo.
		setEnabled(fPanelSelected);
	}


	public ITransactionTraceFilter getTransactionTraceFilter() 
	{
		// Always in milliseconds: 5 seconds gives a filter threshold of 5000.
		return new ThresholdTransactionTraceFilter(fThresholdField.getTimeValueInMilliseconds());
	}
	
	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}


	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException 
	{
		// When the panel is not selected, validation always passes.
		boolean shouldThrow = false;

		if (fPanelSelected)
		{
			int thresholdValue = 0;
			try
			{
				// A failure here is caught rather than passed on, so the user sees this panel's
				// own range message.
				fThresholdField.IValidatable_validate(12);
				
				// Do some checking
				thresholdValue = fThresholdField.getTimeValueInMilliseconds();
			}
			catch (ValidationException e)
			{
				shouldThrow = true;
			}
			
			// Threshold may not exceed 600 seconds
			if (shouldThrow || thresholdValue > 600000L)
			{
				// Puts focus back on the field so the user can correct it right away.
				fThresholdField.requestFocus();
				
				String minString = Long.toString(1L);
				String maxString = Long.toString(600L);
				
				ILocalizableMessage msg = new FormattedLocalizableMessage("ITTSessionDialogInvalidValueMsg",
						minString, false, maxString, false);
				
				throw new ValidationException(msg, false);
			}
		}
	}


	/**
	 * Selects the item with the given value
	 * @param comboBox
	 * @param value
	 */
	private void selectItemValue(JComboBox comboBox, int value)
	{
		// Linear scan; the first matching item is selected, and no match leaves the selection
		// unchanged.
		int itemCount = comboBox.getItemCount();
		for (int i = 0; i < itemCount; ++i)
		{
			IntegerItem item = (IntegerItem)comboBox.getItemAt(i);
			if (item.getValue() == value)
			{
				comboBox.setSelectedIndex(i);
				break;
			}
		}
	}
	
	public void setEnabled(boolean value)
	{
		fThresholdField.setEnabled(value);
		fThresholdUnits.setEnabled(value);
	}
	
	/**
	 * @return the currently selected time units
	 */
	private int getCurrentUnits()
	{
		IntegerItem item = (IntegerItem)fThresholdUnits.getSelectedItem();
		int unitMultiplier;
		// No selection is treated as seconds, the default unit.
		if (item == null)
		{
			unitMultiplier = kUnitsSeconds;
		}
		else
		{
			unitMultiplier = item.getValue();
		}
		return unitMultiplier;
	}
	
	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}


	private IStringLocalizer getStringLocalizer()
	{
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	private String getLocalizedString(String key)
	{
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}

	/**
	 * Gets the threshold acceptance action
	 * @return the threshold acceptance action
	 */
	protected IExtendedAction getAcceptAction()
	{
		// Order matters: the check produces a Boolean, and the confirmation step consumes it to
		// decide whether to show its dialog.
		CompoundExtendedAction acceptAction = new CompoundExtendedAction();
		acceptAction.addExtendedAction(new CheckForThresholdWarningAction());
		acceptAction.addExtendedAction(new ThresholdCheckConfirmationAction());
		return acceptAction;
	}
	
	/**
	 * Produces a boolean that indicates whether a confirmation dialog should be shown to the user;
	 * if they haven't set the don't ask property to true, and their threshold is below the warning cutoff 
	 */
	private class CheckForThresholdWarningAction extends AOneWayExtendedAction
	{
			
		private static final long serialVersionUID = -7868699912843379538L;

		public CheckForThresholdWarningAction()
		{
			setIsConsumer(false);
			setIsProducer(true);
		}
		
		public Object IExtendedAction_getProduct() throws ExtendedActionException
		{
			// A deselected panel never triggers the warning.
			if (!fPanelSelected)
				return new Boolean(false);
			
			boolean ttThresholdDontAsk = false;

			try
			{
				// Reads the user properties fresh each time. If the server is unavailable, the
				// error is logged and don't-ask stays false, so the warning can still appear.
				fUserProperties = fTTUI.getConsole().getAllManagersHandle().getAgentManager().getThornhillUser().getThornhillUserProperties();
				ttThresholdDontAsk = fUserProperties.getTTThresholdDontAsk();
			}
			catch (ServerNotAvailableException e)
			{
				getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("ThresholdTransactionFilterPanel.LoadTransactionTracerError_Log")); //$NON-NLS-1$
				getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
			}
			if (ttThresholdDontAsk)
			{
				return new Boolean(false);
			}
			// The comparison is strict: 500 ms warns, and exactly 1000 ms does not.
			return new Boolean(fThresholdField.getTimeValueInMilliseconds() < kThresholdWarningCutoff);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			// This action only produces a value; nothing to do when triggered.
		}
	}

	/**
	 * Warns the user that they have set an unwisely low threshold; allows them to cancel the session,
	 * or update their user properties to set the don't ask value to true
	 */
	private class ThresholdCheckConfirmationAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 3184253499229964949L;
		private static final int kMessageWidth = 300;
		/**
		 * Set by IExtendedAction_setConsumable from the check action's product before
		 * doTriggerAction runs.
		 */
		Boolean bTrigger;
		
		ThresholdCheckConfirmationAction()
		{
			setIsConsumer(true);
			setIsProducer(false);
		}
		
		public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
		{
			Assertion.wilyAssert(consumable instanceof Boolean);
			bTrigger = (Boolean)consumable;
		}
		

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			if (bTrigger)
			{
				int timeValueInMilliseconds = fThresholdField.getTimeValueInMilliseconds();
				String text = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"ITTSessionDialogThresholdVerySmall", Long.toString(timeValueInMilliseconds));
				String title = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTSessionDialogThresholdVerySmallTitle");
	
				// Fixes the preferred and minimum widths at 300 so the multi-line message wraps at
				// the same width as its label.
				JPanel panelMessage = new JPanel(new BorderLayout(0, 5)) {
					private static final long serialVersionUID = 3467616895508938216L;
		
					@Override
					public Dimension getPreferredSize() {
						Dimension preferredSize = super.getPreferredSize();
						preferredSize.width = kMessageWidth; 
						return preferredSize;
					}
					
					@Override
					public Dimension getMinimumSize() {
						Dimension minimumSize = super.getMinimumSize();
						minimumSize.width = kMessageWidth; 
						return minimumSize;
					}
				};
			
				panelMessage.add(new WilyFixedWidthMultiLineLabel(text, kMessageWidth), BorderLayout.CENTER);
				JCheckBox checkNoBug = new JCheckBox(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTSessionDialogThresholdDontWarnAgain"));
				panelMessage.add(checkNoBug, BorderLayout.SOUTH);
				
				int response = JOptionPane.showConfirmDialog(null, panelMessage, title, JOptionPane.YES_NO_CANCEL_OPTION);
				// Only Yes lets the session go ahead; No, Cancel or closing the dialog marks the
				// action cancelled.
				if (response == JOptionPane.YES_OPTION)
				{
					// The don't-ask preference is stored only on Yes with the box ticked; a save
					// failure is logged and the session still proceeds.
					if (checkNoBug.isSelected())
					{
						try
						{
							fUserProperties = fTTUI.getConsole().getAllManagersHandle().getAgentManager().getThornhillUser().getThornhillUserProperties();
							fUserProperties.setTTThresholdDontAsk(true);
						}
						catch (ServerNotAvailableException e)
						{
							getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("ThresholdTransactionFilterPanel.SaveTransactionTracerError_Log")); //$NON-NLS-1$
							getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
						}
						catch (IOException e)
						{
							getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("ThresholdTransactionFilterPanel.SaveTransactionTracerError_Log")); //$NON-NLS-1$
							getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
						}
					}
				}
				else
				{
					setCancelled(true);
				}
			}
	
		}

	}
	
	/**
	 * Simple item that holds a localized text value for display in the combobox along with
	 * an associated integer value.
	 */
	private class IntegerItem
	{
		/**
		 * The combo shows this text through toString, while fValue carries the unit multiplier.
		 */
		private String fDisplayText;
		private int fValue;
		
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
}
