/*
 * Shows a modal dialog that asks the user to choose a frequency and hands the choice back. The
 * static promptUserForFrequency builds the dialog. Construction lays out one titled
 * HistoricalRangeTimeResolutionChooser seeded with the initial frequency, plus OK and Cancel
 * buttons. After showing the dialog, promptUserForFrequency reads the chooser's frequency only if
 * the dialog ended accepted. The OK button is wired to the superclass's validate-and-accept
 * action. That action reaches this object through getValidatable, and IValidatable_validate checks
 * the child components of the surrogate dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableModalDialog;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Prompts for and then returns a Thornhill Frequency.
 *
 */
public class FrequencyPickerDialog extends com.dorratra.ui.swing.AValidatableModalDialog implements IValidatable, KValidationConstants, KCoreCommonStringsKeys, KThornhillConsoleStringsKeys
{
    /**
     * Created in buildUI during construction, and read by getSelectedFrequency once the dialog has
     * closed.
     */
    private HistoricalRangeTimeResolutionChooser fHistoricalRangeTimeResolutionChooser;
    
    /**
     * Constructor.
     */
    public FrequencyPickerDialog(IGenericServices ps, Component parentComponent, String localizedTitle, int quantum, Frequency initialFrequency)
    {
    	super(ps, parentComponent, localizedTitle);
        
        buildUI(quantum, initialFrequency);
    }

    /**
     * UI for frequency period dialog.
     */
    private void buildUI(int quantum, Frequency initialFrequency)
    {
        setResizable(false);
        
        // build frequency picker panel
        TitleComponentPair[] pairs = new TitleComponentPair[1];
        String frequencyPickerTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("FrequencyPickerLabel");
        // The chooser is both the input and the result of the dialog: it starts from
        // initialFrequency and later supplies the selected frequency.
        fHistoricalRangeTimeResolutionChooser = new HistoricalRangeTimeResolutionChooser(getGenericServices(), initialFrequency);
        pairs[0] = new TitleComponentPair(frequencyPickerTitle, fHistoricalRangeTimeResolutionChooser);
        // Only one title/component pair is built, so this panel holds a single labelled row.
        JPanel frequencyPickerPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getStringLocalizer());

        // build menu buttons
        JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
        WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

        JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
        
        // Unlike Cancel, OK goes through the validate-and-accept action, which is given the
        // localized OK label and the InvalidFrequencyPrefix message.
        WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"), 
                        new com.dorratra.util.text.SimpleLocalizableMessage("InvalidFrequencyPrefix") ), acceptButton);
        
        // Making OK the default button lets Enter trigger the same validating action as a click.
        getRootPane().setDefaultButton(acceptButton);
        
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolBar.add(acceptButton);
        toolBar.add(cancelButton);

        Container contentPane = getContentPane();
        contentPane.setLayout (new SimpleVerticalLayout (1));
        contentPane.add(frequencyPickerPanel);
        contentPane.add(toolBar);
    }
    
    /**
     * Provide method so that superclass can always return a handle.
     */
    public IValidatable getValidatable()
    {
        // Returning this routes the superclass's validation to the IValidatable_validate methods
        // below.
        return this;
    }
    
    /**
     * Get the selected Frequency.
     */
    public Frequency getSelectedFrequency()
    {
    	return fHistoricalRangeTimeResolutionChooser.getSelectedFrequency();
    }
    
    //
    // IValidatable
    //
    
    public void IValidatable_validate() throws ValidationException { IValidatable_validate(0); }
    
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
        // Each child component of the surrogate dialog is validated with the caller's flags; the
        // no-argument form passes 0.
        ValidationUIUtilities.validateChildComponents(getSurrogateDialog(), validationConstraintFlags, true);
    }
    
    /**
     * Public interface to class.
     */
    public static Frequency promptUserForFrequency(IGenericServices ps, Component parentComponent, String localizedTitle, int quantum, Frequency initialFrequency)
    {    	
        FrequencyPickerDialog dialog = new FrequencyPickerDialog(ps, parentComponent, localizedTitle, quantum, initialFrequency);
        dialog.packAndShow();
        
        // A dialog that was not accepted yields null, not the initial frequency, so callers must
        // treat null as no choice made.
        return dialog.accepted() ? dialog.getSelectedFrequency() : null;
    }
    
}
