/*
 * Modal dialog for editing the minimum and maximum of a Scale. Each side is set to a pinned typed
 * value, auto-expand or auto-scale, and each has a default value. editScale takes a clone of the
 * given scale, fills the widgets from it and shows the dialog. Every radio button and push button
 * then runs through actionPerformed, which validates the integer fields before saveSelected writes
 * them back into that clone. OK also checks the ranges before accept(), and getProduction hands
 * back the edited object. GUI work is asserted to run on the Swing thread.
 */
package com.dorratra.introscope.ui.live;

import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyIntegerTextField;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.Scale;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own ActionListener, so the type of each event's source and its action command decide
 * which handler runs.
 */
public class AdvancedScaleDialog extends AValidatableProducingModalDialog implements ActionListener, KCoreCommonStringsKeys {

  private static final String kTitleKey           = "Scaling_Dialog_Title"; //$NON-NLS-1$
  private static final String kMinimum            = "Scaling_Dialog_Minimum"; //$NON-NLS-1$
  private static final String kMaximum            = "Scaling_Dialog_Maximum"; //$NON-NLS-1$
  /**
   * Column width passed to each of the four integer fields.
   */
  private static final int kScaleFieldSize          = 12;
  private static final String kDefaultMinLabelKey = "Scaling_Dialog_Default_Min"; //$NON-NLS-1$
  private static final String kDefaultMaxLabelKey = "Scaling_Dialog_Default_Max"; //$NON-NLS-1$
  private static final String kPinMinLabelKey     = "Scaling_Dialog_Pin_Min"; //$NON-NLS-1$
  private static final String kPinMaxLabelKey     = "Scaling_Dialog_Pin_Max"; //$NON-NLS-1$
  private static final String kAutoExpandMinLabelKey = "Scaling_Dialog_Auto_Expand_Min"; //$NON-NLS-1$
  private static final String kAutoExpandMaxLabelKey = "Scaling_Dialog_Auto_Expand_Max"; //$NON-NLS-1$
  private static final String kAutoScaleMinLabelKey = "Scaling_Dialog_Auto_Scale_Min"; //$NON-NLS-1$
  private static final String kAutoScaleMaxLabelKey = "Scaling_Dialog_Auto_Scale_Max"; //$NON-NLS-1$
  private static final String kResetMinLabelKey   = "Scaling_Dialog_Reset_Min"; //$NON-NLS-1$
  private static final String kResetMinMnemonic   = "Scaling_Dialog_Reset_Min_Mnemonic"; //$NON-NLS-1$
  private static final String kResetMaxLabelKey   = "Scaling_Dialog_Reset_Max"; //$NON-NLS-1$
  private static final String kResetMaxMnemonic   = "Scaling_Dialog_Reset_Max_Mnemonic"; //$NON-NLS-1$

  /**
   * Action commands set on the four push buttons and matched in actionPerformed; the radio buttons
   * get none and are recognised by their class instead.
   */
  private static final String RESET_MIN_BUTTON_COMMAND = "resetmin"; //$NON-NLS-1$
  private static final String RESET_MAX_BUTTON_COMMAND = "resetmax"; //$NON-NLS-1$
  private static final String OK_BUTTON_COMMAND = "ok"; //$NON-NLS-1$
  private static final String CANCEL_BUTTON_COMMAND = "cancel"; //$NON-NLS-1$


  private static final String kErrorTitleKey = "Scaling_Dialog_Error_Title";//$NON-NLS-1$
  private static final String kInvalidRangeErrorKey = "Scaling_Dialog_Invalid_Range_Error";//$NON-NLS-1$
  private static final String kInvalidDefaultRangeErrorKey = "Scaling_Dialog_Invalid_Default_Range_Error";//$NON-NLS-1$
  private static final String kInvalidDefaultError = "Scaling_Dialog_Invalid_Default_Error";//$NON-NLS-1$
  private static final String kInvalidPinError = "Scaling_Dialog_Invalid_Pin_Error";//$NON-NLS-1$

  //the scale that we're editing
  private Scale fScale;

  //fields and buttons
  private WilyIntegerTextField pinMinField;
  private WilyIntegerTextField pinMaxField;
  private WilyIntegerTextField defaultMinField, defaultMaxField;
  private JLabel defaultMinLabel;
  private JLabel defaultMaxLabel;
  private JRadioButton pinMinButton;
  private JRadioButton pinMaxButton;
  private JRadioButton autoExpandMinButton;
  private JRadioButton autoExpandMaxButton;
  private JRadioButton autoScaleMinButton;
  private JRadioButton autoScaleMaxButton;
  private ButtonGroup minGroup;
  private ButtonGroup maxGroup;
  private JButton resetMinButton;
  private JButton resetMaxButton;
  private JButton okButton;
  private JButton cancelButton;
  
  /**
   * Builds every widget once here; fScale stays null until editScale supplies a scale, so
   * editScale must come before any event handling.
   */
  public AdvancedScaleDialog(IGenericServices gs, Component parent) {
    super(gs, parent, gs.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(kTitleKey));
    buildGUI();
  }

  /**
   * Must be called on the Swing thread. The setters in saveSelected act on the object returned by
   * scale.clone(), and getProduction returns that same object.
   */
  public void editScale(Scale scale) {
    SwingAssertion.assertSwingSafe();
    fScale = scale.clone();
    updateGUI();
    pack();
    show();
  }

  private void buildGUI() {
    IGenericServices gs = getGenericServices();
    IStringLocalizer local = getStringLocalizer();
    String minimum = local.IStringLocalizer_getLocalizedString(kMinimum);
    String maximum = local.IStringLocalizer_getLocalizedString(kMaximum);

    //set up GUI components
    pinMinField = new WilyIntegerTextField(gs, kScaleFieldSize);
    pinMaxField = new WilyIntegerTextField(gs, kScaleFieldSize);
    defaultMinField = new WilyIntegerTextField(gs, kScaleFieldSize);
    defaultMaxField = new WilyIntegerTextField(gs, kScaleFieldSize);

    defaultMinLabel = new JLabel(local.IStringLocalizer_getLocalizedString(kDefaultMinLabelKey));
    defaultMaxLabel = new JLabel(local.IStringLocalizer_getLocalizedString(kDefaultMaxLabelKey));

    pinMinButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kPinMinLabelKey));
    pinMinButton.addActionListener(this);

    pinMaxButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kPinMaxLabelKey));
    pinMaxButton.addActionListener(this);
    autoExpandMinButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kAutoExpandMinLabelKey));
    autoExpandMinButton.addActionListener(this);
    autoExpandMaxButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kAutoExpandMaxLabelKey));
    autoExpandMaxButton.addActionListener(this);
    autoScaleMinButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kAutoScaleMinLabelKey));
    autoScaleMinButton.addActionListener(this);
    autoScaleMaxButton = new JRadioButton(local.IStringLocalizer_getLocalizedString(kAutoScaleMaxLabelKey));
    autoScaleMaxButton.addActionListener(this);

    minGroup = new ButtonGroup();
    minGroup.add(pinMinButton);
    minGroup.add(autoExpandMinButton);
    minGroup.add(autoScaleMinButton);

    maxGroup = new ButtonGroup();
    maxGroup.add(pinMaxButton);
    maxGroup.add(autoExpandMaxButton);
    maxGroup.add(autoScaleMaxButton);

    resetMinButton = new JButton(local.IStringLocalizer_getLocalizedString(kResetMinLabelKey));
    resetMinButton.setActionCommand(RESET_MIN_BUTTON_COMMAND);
    resetMinButton.addActionListener(this);
    WilyUIUtilities.setLocalizedMnemonic(resetMinButton, kResetMinMnemonic, local);
    resetMaxButton = new JButton(local.IStringLocalizer_getLocalizedString(kResetMaxLabelKey));
    resetMaxButton.setActionCommand(RESET_MAX_BUTTON_COMMAND);
    resetMaxButton.addActionListener(this);
    WilyUIUtilities.setLocalizedMnemonic(resetMaxButton, kResetMaxMnemonic, local);

    okButton = new JButton(local.IStringLocalizer_getLocalizedString("OK")); //$NON-NLS-1$
    okButton.setActionCommand(OK_BUTTON_COMMAND);
    okButton.addActionListener(this);
    // Makes Enter trigger OK, so it goes through the same validation and range checks as a click.
    getRootPane().setDefaultButton(okButton);
    cancelButton = new JButton(local.IStringLocalizer_getLocalizedString("Cancel")); //$NON-NLS-1$
    cancelButton.setActionCommand(CANCEL_BUTTON_COMMAND);
    cancelButton.addActionListener(this);

    //build panel
    Container contentpane = getContentPane();
    contentpane.setLayout(new BorderLayout());

    //config panel
    JPanel configPanel = new JPanel(new GridLayout(1, 0));

    //set up min panel
    JPanel minPanel = new JPanel(new GridLayout(0, 1));
    // One etched border instance is shared by the titled borders of both the min and the max
    // panels.
    EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.LOWERED);
    minPanel.setBorder(new CompoundBorder(new TitledBorder(etchedBorder, minimum),
                                          new EmptyBorder(5, 5, 5, 5)));
    // A zero horizontal gap keeps each radio button right beside its field, and the 5-pixel
    // vertical gap spaces the rows.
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
    JPanel resetMinPanel = new JPanel();
    resetMinPanel.add(resetMinButton);

    minPanel.add(pinMinPanel);
    minPanel.add(autoExpandMinPanel);
    minPanel.add(autoScaleMinPanel);
    minPanel.add(defaultMinPanel);
    minPanel.add(resetMinPanel);

    //set up max panel
    JPanel maxPanel = new JPanel(new GridLayout(0, 1));
    maxPanel.setBorder(new CompoundBorder(new TitledBorder(etchedBorder, maximum),
                                          new EmptyBorder(5, 5, 5, 5)));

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
    JPanel resetMaxPanel = new JPanel();
    resetMaxPanel.add(resetMaxButton);

    maxPanel.add(pinMaxPanel);
    maxPanel.add(autoExpandMaxPanel);
    maxPanel.add(autoScaleMaxPanel);
    maxPanel.add(defaultMaxPanel);
    maxPanel.add(resetMaxPanel);

    //add min and max panels
    configPanel.add(minPanel);
    configPanel.add(maxPanel);

    //bottom button panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    //add config and button panels
    contentpane.add(configPanel,BorderLayout.CENTER);
    contentpane.add(buttonPanel,BorderLayout.SOUTH);
  }

  /**
   * Maps the two flags per side onto three exclusive buttons. Neither flag selects pin, expand
   * only selects auto-expand, and both select auto-scale. A side that collapses without expanding
   * matches none of the three.
   */
  private void updateRadioButtons() {
    pinMinButton.setSelected(!fScale.getAutoExpandMin() && !fScale.getAutoCollapseMin());
    pinMaxButton.setSelected(!fScale.getAutoExpandMax() && !fScale.getAutoCollapseMax());
    autoExpandMinButton.setSelected(fScale.getAutoExpandMin() && !fScale.getAutoCollapseMin());
    autoExpandMaxButton.setSelected(fScale.getAutoExpandMax() && !fScale.getAutoCollapseMax());
    autoScaleMinButton.setSelected(fScale.getAutoExpandMin() && fScale.getAutoCollapseMin());
    autoScaleMaxButton.setSelected(fScale.getAutoExpandMax() && fScale.getAutoCollapseMax());
   }

  private void updateNumericalFields() {
    // The cast truncates toward zero, so a minimum of 3.7 shows as 3 and -3.7 as -3. Saving the
    // dialog then writes these whole numbers back into the scale.
    pinMinField.setIntValue((int)(fScale.getMin()));
    pinMaxField.setIntValue((int)(fScale.getMax()));
    defaultMinField.setIntValue((int)fScale.getDefaultMin());
    defaultMaxField.setIntValue((int)fScale.getDefaultMax());
  }

  /**
   * Fields are loaded first, then buttons, then reenable, because reenable reads the button
   * selection that updateRadioButtons has just set.
   */
  private void updateGUI() {
    SwingAssertion.assertSwingSafe("must be on the swing thread to updateGUI"); //$NON-NLS-1$
    updateNumericalFields();
    updateRadioButtons();
    reenable();
  }

  protected IGenericServices getGenericServices() {
    return super.getGenericServices();
  }

  /**
   * Parent window for the error message boxes raised from this class.
   */
  protected JDialog getSurrogateDialog() {
    return super.getSurrogateDialog();
  }


  /**
   * Check for validity of the GUI. If there are validation exceptions the method displays
   * an error dialog.
   * @return <code>true</code> iff the choices are valid, and <code>false</code> otherwise.
   */
  private boolean checkValid()
  {
      SwingAssertion.assertSwingSafe();
      final IStringLocalizer local = getStringLocalizer();

      boolean invalid = false;
      String mesg = ""; //$NON-NLS-1$
      try {
        // The pin fields and the default fields are checked in two separate try blocks, so the
        // default pair is validated even when a pin field fails. If both pairs fail, the
        // default-field message overwrites the pin message.
        pinMinField.IValidatable_validate();
        pinMaxField.IValidatable_validate();
      } catch (ValidationException ve) {
        mesg = local.IStringLocalizer_getLocalizedString(kInvalidPinError);
        invalid = true;
      }

      try {
        defaultMinField.IValidatable_validate();
        defaultMaxField.IValidatable_validate();
      } catch (ValidationException ve) {
        mesg = local.IStringLocalizer_getLocalizedString(kInvalidDefaultError);
        invalid = true;
        
      }
      if( invalid )
      {
          final String errorTitle = getStringLocalizer().IStringLocalizer_getLocalizedString(kErrorTitleKey);
          final String message = mesg;
          
          // The error box is posted to run later, so this method returns false at once and the
          // caller can restore the buttons or return before the message appears.
          SwingUtilities.invokeLater( new Runnable() {

              public void run()
              {
                  WilyJDialog.showMessageDialog(getGenericServices(), getSurrogateDialog(), message, errorTitle, JOptionPane.ERROR_MESSAGE);
              }
          });

      }
      return !invalid;
  }
  
  /**
   * Save selected GUI values to this scale.
   */
  private void saveSelected() {
        // Numbers are written before the mode flags, whether or not a field is enabled. A disabled
        // pin field still holds the value last loaded by updateNumericalFields.
        fScale.setDefaultMin(defaultMinField.getIntValue());
        fScale.setDefaultMax(defaultMaxField.getIntValue());
        fScale.setMin(pinMinField.getIntValue());
        fScale.setMax(pinMaxField.getIntValue());
        // Each side is mapped back from its selected button. Pin passes false to setAutoScale,
        // auto-expand turns expand on and collapse off, and auto-scale passes true. If no button
        // on a side is selected, that side's flags are left as they were.
        if(pinMinButton.isSelected()) {
          fScale.setAutoScaleMin(false);
        } else if(autoExpandMinButton.isSelected()) {
          fScale.setAutoExpandMin(true);
          fScale.setAutoCollapseMin(false);
        } else if (autoScaleMinButton.isSelected()) {
          fScale.setAutoScaleMin(true);
        }
        if(pinMaxButton.isSelected()) {
          fScale.setAutoScaleMax(false);
        } else if(autoExpandMaxButton.isSelected()) {
          fScale.setAutoExpandMax(true);
          fScale.setAutoCollapseMax(false);
        } else if (autoScaleMaxButton.isSelected()) {
          fScale.setAutoScaleMax(true);
        }
    // Brings the enabled state of the pin fields in line with the button just chosen.
    reenable();
  }

  /**
   * A pin field can be edited only while its side is pinned.
   */
  private void reenable() {
    SwingAssertion.assertSwingSafe("must be on the swing thread to set swing components enabled"); //$NON-NLS-1$
    pinMinField.setEnabled(pinMinButton.isSelected());
    pinMaxField.setEnabled(pinMaxButton.isSelected());
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
    // Radio buttons carry no command set by this class, so they are told apart from push buttons
    // by class.
    Object obj = e.getSource();
    if(obj instanceof JRadioButton) {
      if( !checkValid() )
      {
          // Validation failed before anything was saved, so reloading the buttons from fScale
          // undoes the click and puts the selection back on the mode still stored.
          updateRadioButtons();
          return;
      }
      saveSelected();
    } else if (obj instanceof JButton) {
      JButton button = (JButton)obj;
      String command = button.getActionCommand();
      // Both reset commands save the whole widget state first, so edits on the other side survive
      // the reset and the reload done by updateGUI.
      if(command.equals(RESET_MIN_BUTTON_COMMAND)) {
        if( !checkValid() )
        {
            return;
        }
        handleResetMinCommand();
      }
      else if(command.equals(RESET_MAX_BUTTON_COMMAND)) {
        if( !checkValid() )
        {
            return;
        }
        handleResetMaxCommand();
      }
      else if(command.equals(OK_BUTTON_COMMAND)) {
        if( !checkValid() )
        {
            return;
        }
        handleOkCommand();
      }
      else if(command.equals(CANCEL_BUTTON_COMMAND)) {
        // Cancel skips validation, so the dialog can be left even with unparsable text in a field.
        handleCancelCommand();
      }
    }
  }

  private void handleResetMinCommand() {
    saveSelected();
    fScale.resetMinToDefault();
    updateGUI();
  }

  private void handleResetMaxCommand() {
    saveSelected();
    fScale.resetMaxToDefault();
    updateGUI();
  }

  /**
   * saveSelected runs before the range checks, so on an error the scale already holds the entered
   * values while the dialog stays open for correction.
   */
  private void handleOkCommand() {
    saveSelected();
    final IStringLocalizer local = getStringLocalizer();
    final String rangeError = local.IStringLocalizer_getLocalizedString(kInvalidRangeErrorKey);
    final String errorTitle = local.IStringLocalizer_getLocalizedString(kErrorTitleKey);
    final String defaultRangeError = local.IStringLocalizer_getLocalizedString(kInvalidDefaultRangeErrorKey);

    double pinMin = fScale.getMin();
    double pinMax = fScale.getMax();
    // Example: a pinned min of 100 and max of 50, with the min side auto-expanding, takes the else
    // branch and calls expandScale with 100 and then 50. If neither side reports auto-expand, an
    // error is shown and accept() is not reached. The default range is tested only when min is
    // below max.
    if(pinMin >= pinMax) {
      //min >= max is only allowed if at least one side auto-expands
      if((!fScale.getAutoExpandMin()) && !fScale.getAutoExpandMax()) {
        //if neither is autoexpanded, then we have an error
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                WilyJDialog.showMessageDialog(getGenericServices(), getSurrogateDialog(), rangeError, errorTitle, JOptionPane.ERROR_MESSAGE);
            }
        });
        return;
      } else {
        //at least one is autoexpand, so expand the scale to include both values
        fScale.expandScale(pinMin);
        fScale.expandScale(pinMax);
      }
    } else if(fScale.getDefaultMin() >= fScale.getDefaultMax()) {
      //default min or default max are not distinct or min>max
      SwingUtilities.invokeLater( new Runnable() {

          public void run()
          {
              WilyJDialog.showMessageDialog(getGenericServices(), getSurrogateDialog(), defaultRangeError, errorTitle, JOptionPane.ERROR_MESSAGE);
          }
      });
      
      // Returning here leaves the dialog open after the posted error.
      return;
    }
    // Reached when min is below max and default min is below default max, or when min is at or
    // above max and an auto-expanding side let expandScale run.
    accept();
  }

  private void handleCancelCommand() {
    cancel();
  }

  /**
   * Returns the object that editScale cloned and the handlers edited, including values saved by an
   * OK that failed the range checks.
   */
  public Object getProduction() {
    return fScale;
  }
} //AdvancedScaleDialog
