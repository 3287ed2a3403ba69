/*
 * Shows a single row with a localized label and a text field for an error match pattern, and turns
 * the field's text into an ErrorTransactionTraceFilter when asked. The field starts disabled.
 * setPanelSelected stores the selection flag and copies it onto the field's enabled state, so
 * whoever toggles selection controls whether the user can type. An empty field is sent as the
 * wildcard "*". The constructor fetches the generic services before building widgets, because the
 * label text is localized through them.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.transactiontrace.ErrorTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Filter panel for error traces
 */
public class ErrorTransactionFilterPanel extends ATransactionTraceFilterPanel
    implements KThornhillConsoleStringsKeys, KValidationConstants
{
  
  private static final long serialVersionUID = 8467199056827036112L;
  
  private AgentManager fAgentManager;
  
  private IGenericServices fGenericServices;
  private WilyTextField fTraceErrorSpecTextField;
  private TransactionTracerUserInterface fTTUI;
  private boolean fPanelSelected;
  
  /**
   * Magic prefix indicating that the following part of the key is the window we want to apply the
   * stored preferences to.
   */
  public static final String kWindowPrefix = "TTSessionDialog";
  
  public ErrorTransactionFilterPanel(TransactionTracerUserInterface ttUI)
  {
    super(ttUI);
    fTTUI = ttUI;
    // Must be set before createPanelWidgets, which passes these services to the text field and
    // uses them to localize the label.
    fGenericServices = fTTUI.getGenericServices();
    
    createPanelWidgets();
  }
  
  @Override
  public ITransactionTraceFilter getTransactionTraceFilter()
  {
    String spec = fTraceErrorSpecTextField.getText();
    
    // An empty field becomes "*", so clearing it matches every error. The text is not trimmed, so
    // a single space is sent as a space, not as "*".
    spec = spec.length() == 0 ? "*" : spec;
    
    return new ErrorTransactionTraceFilter(spec);
  }
  
  private void createPanelWidgets()
  {
    
    fTraceErrorSpecTextField = new WilyTextField(fGenericServices, "*", 40);
    // The field stays disabled until setPanelSelected(true) enables it, so it is read-only while
    // this filter is unselected.
    fTraceErrorSpecTextField.setEnabled(false);
    // The same localized string serves as the field's accessible title and as the visible label
    // added below.
    AccessibilityUtils.setFormFieldAccessibleTitle(getLocalizedString("ITTSessionDialogErrorMatch"),
                                                   fTraceErrorSpecTextField);
    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(new JLabel(getLocalizedString("ITTSessionDialogErrorMatch")));
    add(fTraceErrorSpecTextField);
    
    fAgentManager =
        fTTUI.getConsole().getAllManagersHandle().getAgentManager();
    
  }
  
  private void enableOrDisableFieldsBasedOnFilterSelections()
  {
    // The enabled state follows the stored selection flag, which setPanelSelected has already
    // updated.
    fTraceErrorSpecTextField.setEnabled(fPanelSelected);
  }
  
  public void IValidatable_validate() throws ValidationException
  {
    // Delegates with a constraint flag value of 0.
    IValidatable_validate(0);
  }
  
  public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
  {
  }
  
  public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
  {
  }
  
  public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
  {
  }
  
  public boolean isPanelSelected()
  {
    return fPanelSelected;
  }
  
  public void setPanelSelected(boolean value)
  {
    this.fPanelSelected = value;
    // Runs after the flag is stored, so the field's enabled state matches the new selection.
    enableOrDisableFieldsBasedOnFilterSelections();
  }
  
  public void setEnabled(boolean value)
  {
    // Changes only the text field's enabled state and leaves fPanelSelected as it is. A later
    // setPanelSelected call therefore overrides what is set here.
    fTraceErrorSpecTextField.setEnabled(value);
  }
  
  private String getLocalizedString(String key)
  {
    // Looks the key up in the string localizer from the generic services captured in the
    // constructor.
    return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
  }
  
}
