/*
 * Edits a figure's Scale attribute in two side-by-side groups, one for the minimum and one for the
 * maximum. Each group has three mutually exclusive modes (pin to a typed value, auto expand, auto
 * scale), a default-value field and a reset button. The constructor builds the widgets, then loads
 * the result of cloning the figure's Scale into fScale, the one object the widgets are kept in
 * step with. updateGUI copies fScale into the widgets and saveSelected copies the widgets back
 * into fScale; getProperties and the reset handlers rely on both. IValidatable_validate checks the
 * typed numbers and their order without changing fScale.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyLongTextField;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.Scale;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ScalePanel extends ADataViewingWidgetPropertyPanel implements ActionListener {

	/**
	 * Message keys follow; the panel passes them to the string localizer or to
	 * SimpleLocalizableMessage rather than showing them as text.
	 */
	private static final long serialVersionUID = -8783922687797791457L;

    private static final String kMinimum = "Scaling_Dialog_Minimum";
    private static final String kMaximum = "Scaling_Dialog_Maximum";
    
    // Width of 12 characters
    private static final int kScaleFieldSize = 12;
    
    private static final String kDefaultMinLabelKey = "Scaling_Dialog_Default_Min";
    private static final String kDefaultMaxLabelKey = "Scaling_Dialog_Default_Max";
    private static final String kPinMinLabelKey = "Scaling_Dialog_Pin_Min";
    private static final String kPinMaxLabelKey = "Scaling_Dialog_Pin_Max";
    private static final String kAutoExpandMinLabelKey = "Scaling_Dialog_Auto_Expand_Min";
    private static final String kAutoExpandMaxLabelKey = "Scaling_Dialog_Auto_Expand_Max";
    private static final String kAutoScaleMinLabelKey = "Scaling_Dialog_Auto_Scale_Min";
    private static final String kAutoScaleMaxLabelKey = "Scaling_Dialog_Auto_Scale_Max";
    private static final String kResetMinLabelKey = "Scaling_Dialog_Reset_Min";
    private static final String kResetMinMnemonic = "Scaling_Dialog_Reset_Min_Mnemonic";
    private static final String kResetMaxLabelKey = "Scaling_Dialog_Reset_Max";
    private static final String kResetMaxMnemonic = "Scaling_Dialog_Reset_Max_Mnemonic";

	/**
	 * Action commands that actionPerformed compares to tell the two reset buttons apart.
	 */
	private static final String RESET_MIN_BUTTON_COMMAND = "resetmin";
	private static final String RESET_MAX_BUTTON_COMMAND = "resetmax";
	
    private static final String kInvalidRangeErrorKey = "Scaling_Dialog_Invalid_Range_Error";
    private static final String kInvalidDefaultRangeErrorKey = "Scaling_Dialog_Invalid_Default_Range_Error";
    private static final String kInvalidDefaultError = "Scaling_Dialog_Invalid_Default_Error";
    private static final String kInvalidPinError = "Scaling_Dialog_Invalid_Pin_Error";
    
	/**
	 * Working scale for this panel; widget edits reach it only through saveSelected, and updateGUI
	 * pushes it back to the widgets.
	 */
	private Scale fScale;

	/**
	 * A pin field is enabled only while its pin radio button is selected (see reenable).
	 */
	private WilyLongTextField pinMinField;
    private WilyLongTextField pinMaxField;
    private WilyLongTextField defaultMinField;
    private WilyLongTextField defaultMaxField;
    
    private JLabel defaultMinLabel;
    private JLabel defaultMaxLabel;
    
    private JRadioButton pinMinButton;
    private JRadioButton pinMaxButton;
    private JRadioButton autoExpandMinButton;
    private JRadioButton autoExpandMaxButton;
    private JRadioButton autoScaleMinButton;
    private JRadioButton autoScaleMaxButton;
    private ButtonGroup minGroup; //contains Pin Min, Auto Expand Min, and Auto Scale Min
    private ButtonGroup maxGroup; //contains Pin Max, Auto Expand Max, and Auto Scale Max
    
    private JButton resetMinButton;
    private JButton resetMaxButton;
    
    
    
	public ScalePanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure) 
	{
		super(genericServices, parentComponent, originalFigure);
		buildGUI();
		// The figure must carry a Scale attribute; a missing one passes null to editScale, where
		// scale.clone() throws NullPointerException.
		editScale((Scale) originalFigure.getAttribute("Scale"));
	}


	public void editScale(Scale scale)
	{
		// Keeps the result of clone() rather than the passed object, then refreshes every widget,
		// because the widgets never read fScale themselves.
		fScale = scale.clone();
		updateGUI();
	}


	private void buildGUI()
	{

		IGenericServices genericServices = getGenericServices();
        IStringLocalizer localizer = getStringLocalizer();
        String minimum = localizer.IStringLocalizer_getLocalizedString(kMinimum);
        String maximum = localizer.IStringLocalizer_getLocalizedString(kMaximum);

        pinMinField = new WilyLongTextField(genericServices, kScaleFieldSize);
        pinMaxField = new WilyLongTextField(genericServices, kScaleFieldSize);
        defaultMinField = new WilyLongTextField(genericServices, kScaleFieldSize);
        // The default fields get accessible names from the same keys as their visible labels.
        defaultMinField.getAccessibleContext().
        	setAccessibleName(localizer.IStringLocalizer_getLocalizedString(kDefaultMinLabelKey));
        defaultMaxField = new WilyLongTextField(genericServices, kScaleFieldSize);
        defaultMaxField.getAccessibleContext().
    		setAccessibleName(localizer.IStringLocalizer_getLocalizedString(kDefaultMaxLabelKey));

        defaultMinLabel = new JLabel(localizer.IStringLocalizer_getLocalizedString(kDefaultMinLabelKey));
        defaultMaxLabel = new JLabel(localizer.IStringLocalizer_getLocalizedString(kDefaultMaxLabelKey));
        
        pinMinButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kPinMinLabelKey));
        // Every radio button reports to actionPerformed, which only re-runs reenable for them.
        pinMinButton.addActionListener(this);
        pinMaxButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kPinMaxLabelKey));
        pinMaxButton.addActionListener(this);
        autoExpandMinButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kAutoExpandMinLabelKey));
        autoExpandMinButton.addActionListener(this);
        autoExpandMaxButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kAutoExpandMaxLabelKey));
        autoExpandMaxButton.addActionListener(this);
        autoScaleMinButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kAutoScaleMinLabelKey));
        autoScaleMinButton.addActionListener(this);
        autoScaleMaxButton = new JRadioButton(localizer.IStringLocalizer_getLocalizedString(kAutoScaleMaxLabelKey));
        autoScaleMaxButton.addActionListener(this);
        
        // One group per side, so choosing a mode for the minimum never clears the maximum's mode.
        minGroup = new ButtonGroup();
        minGroup.add(pinMinButton);
        minGroup.add(autoExpandMinButton);
        minGroup.add(autoScaleMinButton);        
        maxGroup = new ButtonGroup();
        maxGroup.add(pinMaxButton);
        maxGroup.add(autoExpandMaxButton);
        maxGroup.add(autoScaleMaxButton);
        
        resetMinButton = new JButton(localizer.IStringLocalizer_getLocalizedString(kResetMinLabelKey)); 
        // The command string, not the button instance, is what actionPerformed checks.
        resetMinButton.setActionCommand(RESET_MIN_BUTTON_COMMAND);
        resetMinButton.addActionListener(this);
        WilyUIUtilities.setLocalizedMnemonic(resetMinButton, kResetMinMnemonic, localizer);
        
        resetMaxButton = new JButton(localizer.IStringLocalizer_getLocalizedString(kResetMaxLabelKey)); 
        resetMaxButton.setActionCommand(RESET_MAX_BUTTON_COMMAND);
        resetMaxButton.addActionListener(this);
        WilyUIUtilities.setLocalizedMnemonic(resetMaxButton, kResetMaxMnemonic, localizer);
        
		setLayout(new BorderLayout());
		// One row with as many columns as children, so the min and max groups sit side by side at
		// equal width.
		JPanel configPanel = new JPanel(new GridLayout(1, 0));

		// minimum panel 

		JPanel minPanel = new JPanel(new GridLayout(0, 1));
        minPanel.setFocusable(true);
		// Both titled borders share this etched border; only the title text differs.
		EtchedBorder innerBorder = new EtchedBorder(EtchedBorder.LOWERED);
		Border border = new CompoundBorder(new TitledBorder(innerBorder,
				minimum), new EmptyBorder(5, 5, 5, 5));
		minPanel.setBorder(border);
		AccessibilityUtils.setWilyOnFocusTitledBorder(minPanel, border);

        JPanel pinMinPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        pinMinPanel.add(pinMinButton);
        pinMinPanel.add(pinMinField);

		JPanel autoExpandMinPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		autoExpandMinPanel.add(autoExpandMinButton);

		JPanel autoScaleMinPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		autoScaleMinPanel.add(autoScaleMinButton);

		JPanel defaultMinPanel = new JPanel();
		defaultMinPanel.add(defaultMinLabel);
		defaultMinPanel.add(defaultMinField);
        // Ties the label to the field for screen readers and for the label's mnemonic.
        defaultMinLabel.setLabelFor(defaultMinField);
		
        JPanel resetMinPanel = new JPanel();
        resetMinPanel.add(resetMinButton);
                
        minPanel.add(pinMinPanel);
        minPanel.add(autoExpandMinPanel);
        minPanel.add(autoScaleMinPanel);
        minPanel.add(defaultMinPanel);
        minPanel.add(resetMinPanel);
        
        //maximum panel

		JPanel maxPanel = new JPanel(new GridLayout(0, 1));
        maxPanel.setFocusable(true);
		Border aBorder = new CompoundBorder(new TitledBorder(innerBorder,
				maximum), new EmptyBorder(5, 5, 5, 5));
		maxPanel.setBorder(aBorder);
		AccessibilityUtils.setWilyOnFocusTitledBorder(maxPanel, aBorder);

        JPanel pinMaxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        pinMaxPanel.add(pinMaxButton);
        pinMaxPanel.add(pinMaxField);
 
		JPanel autoExpandMaxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		autoExpandMaxPanel.add(autoExpandMaxButton);

		JPanel autoScaleMaxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		autoScaleMaxPanel.add(autoScaleMaxButton);

		JPanel defaultMaxPanel = new JPanel();
		defaultMaxPanel.add(defaultMaxLabel);
		defaultMaxPanel.add(defaultMaxField);
        defaultMaxLabel.setLabelFor(defaultMaxField);
        
        JPanel resetMaxPanel = new JPanel();
        resetMaxPanel.add(resetMaxButton);
                
        maxPanel.add(pinMaxPanel);
        maxPanel.add(autoExpandMaxPanel);
        maxPanel.add(autoScaleMaxPanel);
        maxPanel.add(defaultMaxPanel);      
        maxPanel.add(resetMaxPanel);

        configPanel.add(minPanel);
        configPanel.add(maxPanel);
        
        add(configPanel, BorderLayout.CENTER);
	}
	
	public String getLocalizedTitle() {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
						"DataOptionsDialogScaleTabName");
	}

	public KeyValuePair[] getProperties() {
		// Saves first so the returned scale matches the widgets as they are now, then returns a
		// clone rather than fScale itself.
		saveSelected();		
		KeyValuePair scale = new KeyValuePair("Scale", fScale.clone() );
		return new KeyValuePair[] { scale };
	}

	public boolean canEditProperty(String property) {
		// Throws NullPointerException if property is null.
		return property.equals("Scale");
	}
	

    private void updateRadioButtons()
    {
        // Within a ButtonGroup, setSelected(true) selects a button and clears the others, and
        // setSelected(false) on the selected button is ignored. So the last true call wins: auto
        // scale over auto expand over pin. If all three are false, the previous choice stays.
        pinMinButton.setSelected(!fScale.getAutoExpandMin() && !fScale.getAutoCollapseMin());
        pinMaxButton.setSelected(!fScale.getAutoExpandMax() && !fScale.getAutoCollapseMax());
        autoExpandMinButton.setSelected(fScale.getAutoExpandMinDerived());
        autoExpandMaxButton.setSelected(fScale.getAutoExpandMaxDerived());
        autoScaleMinButton.setSelected(fScale.getAutoScaleMin());
        autoScaleMaxButton.setSelected(fScale.getAutoScaleMax());
    }

    private void updateNumericalFields()
    {
        // The long casts drop any fractional part, so the fields show whole numbers only.
        pinMinField.setLongValue((long) fScale.getMin());
        pinMaxField.setLongValue((long) fScale.getMax());
        defaultMinField.setLongValue((long) fScale.getDefaultMin());
        defaultMaxField.setLongValue((long) fScale.getDefaultMax());
    }
    
	private void updateGUI()
    {
	    // Touches Swing widgets, so it asserts that it runs on the Swing thread before changing
	    // anything.
	    SwingAssertion.assertSwingSafe(Messages.getString("ScalePanel.SwingThreadMessage_Log")); //$NON-NLS-1$
        updateNumericalFields();
        updateRadioButtons();
        // Runs after the radio buttons change so each pin field is enabled only when its pin mode
        // is selected.
        reenable();
	}

    /**
     * Field checks come first and range checks run only if they all pass; a failure throws one
     * ValidationException with a message key.
     */
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
    {
        SwingAssertion.assertSwingSafe();
        boolean invalid = false;
        String mesg = "";
        
        //if the range is a pinned range, check that the fields are valid
        try
        {
            if (pinMinButton.isSelected())
            {
                pinMinField.IValidatable_validate();
            }
            if (pinMaxButton.isSelected())
            {
                pinMaxField.IValidatable_validate();
            }
        }
        catch (ValidationException e)
        {
            mesg = kInvalidPinError;
            invalid = true;
        }

        try
        {
            defaultMinField.IValidatable_validate();
            defaultMaxField.IValidatable_validate();
        }
        catch (ValidationException e)
        {
            // If a pin field and a default field both fail, this later assignment wins and only
            // the default error is reported.
            mesg = kInvalidDefaultError;
            invalid = true;
        }
        
        if (!invalid)
        {            
            //check that the values in the fields actually form a valid scale         
            long defaultMin = defaultMinField.getLongValue();
            long defaultMax = defaultMaxField.getLongValue();
            // The scale's current bounds are used only when a side is not pinned; the pin range
            // check below needs both sides pinned.
            long pinMin = (long) fScale.getMin();
            if (pinMinButton.isSelected())
            {
                pinMin = pinMinField.getLongValue();
            }
            long pinMax = (long) fScale.getMax();
            if (pinMaxButton.isSelected())
            {
                pinMax = pinMaxField.getLongValue();
            }
           
            // Equal bounds fail too, e.g. pinned min 50 and max 50. This error takes precedence,
            // so the default range is not checked in that case.
            if (pinMinButton.isSelected() && pinMaxButton.isSelected() && pinMin >= pinMax)
            {
                mesg = kInvalidRangeErrorKey;
                invalid = true;
            }
            else if (defaultMin >= defaultMax)
            {
                mesg = kInvalidDefaultRangeErrorKey;
                invalid = true;
            }           
        }
        if (invalid)
        {
        	// Passes the message key, not localized text, to SimpleLocalizableMessage.
        	throw new ValidationException(new SimpleLocalizableMessage(mesg));
        }
    }
	
	private void saveSelected() {
		
        // Defaults are written on every save, whatever mode is selected.
        fScale.setDefaultMin( defaultMinField.getLongValue() );
        fScale.setDefaultMax( defaultMaxField.getLongValue() );
        
        // Pin stores the typed value and turns auto scale off; auto expand sets expand and clears
        // collapse; auto scale only sets its own flag. The max side below follows the same
        // pattern.
        if(pinMinButton.isSelected()) {
        	fScale.setMin( pinMinField.getLongValue() );
        	fScale.setAutoScaleMin(false);
        } else if( autoExpandMinButton.isSelected() ) {
        	fScale.setAutoExpandMin(true);
        	fScale.setAutoCollapseMin(false);
        } else if( autoScaleMinButton.isSelected() ) {
        	fScale.setAutoScaleMin(true);
        }
        
        if( pinMaxButton.isSelected() ) {
        	fScale.setMax( pinMaxField.getLongValue() );
        	fScale.setAutoScaleMax(false);
        } else if( autoExpandMaxButton.isSelected() ) {
        	fScale.setAutoExpandMax(true);
        	fScale.setAutoCollapseMax(false);
        } else if( autoScaleMaxButton.isSelected() ) {
        	fScale.setAutoScaleMax(true);
        }
                
		// Keeps the pin fields' enabled state in step with the radio buttons after the save.
		reenable();
	}
    
    private void reenable()
    {
        // The only place the pin fields are enabled or disabled; the default fields always stay
        // editable.
        SwingAssertion.assertSwingSafe(Messages.getString("ScalePanel.SwingAssertion_Log")); //$NON-NLS-1$
    	pinMinField.setEnabled( pinMinButton.isSelected() );
        pinMaxField.setEnabled( pinMaxButton.isSelected() );
    }

	/**
	 * Radio buttons only change which pin field is editable; JButtons are told apart by their
	 * action command, and events from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object obj = e.getSource();		
		if (obj instanceof JRadioButton)
		{
	        reenable();
		}	
		else if (obj instanceof JButton)   {
			JButton button = (JButton) obj;
			String command = button.getActionCommand();
			if (command.equals(RESET_MIN_BUTTON_COMMAND)) { 
				handleResetMinCommand();
			} else if (command.equals(RESET_MAX_BUTTON_COMMAND)) {
				handleResetMaxCommand();
			}
		}
    }

	private void handleResetMinCommand() {
		// Saves first because updateGUI rewrites every field from fScale, so unsaved edits on
		// either side, such as a typed max, would otherwise be lost on reset.
		saveSelected();
		fScale.resetMinToDefault();
		updateGUI();
	}

	private void handleResetMaxCommand() {
		// Same sequence as the min reset: save all widgets, reset only the max side of the scale,
		// then refresh.
		saveSelected();
		fScale.resetMaxToDefault();
		updateGUI();
	}

	
}
