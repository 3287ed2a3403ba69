/*
 * Puts a selection checkbox to the left of a filter panel and keeps the two in step. Checking the
 * box calls the inner panel's setPanelSelected, which enables or disables that panel's input.
 * Saving and restoring state goes first to the inner panel and then to the checkbox, under a key
 * built from the inner panel's class. Getting the filter, the accept action and validation are all
 * passed straight to the inner panel.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJCheckBox;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Wraps the actual filter's input ui with a checkbox for displaying or undisplaying all of the
 * elements of a module
 */
class FilterPanelWrapper extends JPanel
    implements IValidatable
{
  
  private static final long serialVersionUID = -6899759726303391626L;
  
  /**
   * Magic prefix indicating that the following part of the key is the window we want to apply the
   * stored preferences to.
   */
  public static final String kWindowPrefix = "TTSessionDialog.";
  
  /**
   * Suffix of the checkbox state key. For the error panel the full key is "TTSessionDialog.class
   * com.dorratra.introscope.console.thornhill.ui.transactiontrace.ErrorTransactionFilterPanel.SelectionCheckBox",
   * because concatenating a Class uses its toString form.
   */
  public static final String kCheckBoxPrefix = ".SelectionCheckBox";
  
  private ExtendedJCheckBox fSelectionCheckBox;
  
  private ATransactionTraceFilterPanel fMainFilterPanel;
  
  public FilterPanelWrapper(ATransactionTraceFilterPanel filterPanel)
  {
    fMainFilterPanel = filterPanel;
    // The inner panel starts unselected, which matches the new checkbox's unchecked state.
    fMainFilterPanel.setPanelSelected(false);
    setLayout(new FlowLayout(FlowLayout.LEFT));
    
    fSelectionCheckBox = new ExtendedJCheckBox();
    // add an action listener to the checkbox to enable or disable the children
    ActionListener enableDisableChildren = new ActionListener() {
      
      public void actionPerformed(ActionEvent e)
      {
        // Sends the checkbox state to the inner panel on each user click, enabling or disabling
        // its input fields.
        fMainFilterPanel.setPanelSelected(fSelectionCheckBox.isSelected());
      }
      
    };
    fSelectionCheckBox.addActionListener(enableDisableChildren);
    add(fSelectionCheckBox);
    add(fMainFilterPanel);
    
    // The inner panel starts disabled, consistent with the unchecked box.
    fMainFilterPanel.setEnabled(false);
  }
  
  protected IExtendedAction getAcceptAction()
  {
    return fMainFilterPanel.getAcceptAction();
  }
  
  public ITransactionTraceFilter getTransactionTraceFilter()
  {
    return fMainFilterPanel.getTransactionTraceFilter();
  }
  
  public boolean isPanelSelected()
  {
    // The checkbox state is what this method reports, not the inner panel's flag.
    return fSelectionCheckBox.isSelected();
  }
  
  public void setPanelSelected(boolean value)
  {
    fSelectionCheckBox.setSelected(value);
    // The inner panel is updated directly here, so it stays in step even when setting the box this
    // way does not reach the action listener.
    fMainFilterPanel.setPanelSelected(value);
  }
  
  public void setEnabled(boolean value)
  {
    super.setEnabled(value);
    // Applies the same state to both added children, the checkbox and the inner panel. The inner
    // panel's own setEnabled may affect only its fields.
    enableChildren(value);
  }
  
  private void enableChildren(boolean enable)
  {
    for (Component component : getComponents())
    {
      component.setEnabled(enable);
    }
  }
  
  public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
  {
    fMainFilterPanel.IStateSaver_saveState(stateContainer, keyPrefix);
    // The checkbox is stored under a class-based key, not under keyPrefix, so each filter type
    // keeps its own checkbox state.
    fSelectionCheckBox.IStateSaver_saveState(stateContainer, kWindowPrefix + fMainFilterPanel.getClass()
                                                             + kCheckBoxPrefix);
  }
  
  public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
  {
    fMainFilterPanel.IStateSaver_restoreState(stateContainer, keyPrefix);
    fSelectionCheckBox.IStateSaver_restoreState(stateContainer, kWindowPrefix + fMainFilterPanel.getClass()
                                                                + kCheckBoxPrefix);
    // Restoring the checkbox does not go through the click listener, so the inner panel is brought
    // back in line with the restored state here.
    fMainFilterPanel.setEnabled(isPanelSelected());
    fMainFilterPanel.setPanelSelected(isPanelSelected());
  }
  
  protected void addPanelSelectionListener(ActionListener listener)
  {
    // Outside listeners receive the same click events that drive the inner panel's enabling.
    fSelectionCheckBox.addActionListener(listener);
  }
  
  public void IValidatable_validate() throws ValidationException
  {
    fMainFilterPanel.IValidatable_validate();
  }
  
  public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
  {
    fMainFilterPanel.IValidatable_validate(validationConstraintFlags);
  }
  
  public ATransactionTraceFilterPanel getMainFilterPanel()
  {
    return fMainFilterPanel;
  }
}
