/*
 * Swing panel that shows and edits the shutoff state of one IShutoffStateOwner, using a checkbox
 * for the state, a multi-line status label and optional batch shutoff and turn-on buttons. The
 * constructor lays these out and fills them in. updateUneditableContents rebuilds the status text,
 * and updateEditableContents resyncs the checkbox and button enablement from the owner; both must
 * run on the Swing thread. getChangeShutoffStateAction chains a producer that captures the
 * checkbox value ahead of the owner's own change action.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.IShutoffStateOwner;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJCheckBox;
import com.dorratra.ui.swing.ExtendedJPanel;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ShutoffPanel
extends ExtendedJPanel
implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys
{

  private static final long serialVersionUID = -4528183213160420621L;

  
  
  private ExtendedJCheckBox fShutoffCheckBox;
  private WilyMultiLineLabel fShutoffStatusTextArea;
  private Action fBatchShutoffAction;
  private Action fBatchTurnOnAction;
  
  private IShutoffStateOwner fShutoffStateOwner;
  
  
  private IGenericServices fGenericServices;
  
  
  
  
  
  
  
  /**
   * Suffix keys indexed in step with the states array in updateUneditableContents: entry i is used
   * when states[i] is true, so both must keep the same order and the same length of nine.
   */
  private static final String[] fShutoffStatusKeys =
  {
      
      "ShutoffDueToSelfSuffix",
      "ShutoffDueToAncestorSuffix",
      "ShutoffDueToNoDataSuffix",
      "ShutoffDueToNoContainedDataSuffix",
      "ShutoffDueToNotConnectedSuffix",
      "ShutoffDueToNoContainedConnectedSuffix",
      "CurrentlyReportingSuffix",
      "ContainedCurrentlyReportingSuffix",
      "ShutoffNotSupportedSuffix"
  };
  
  
  
  /**
   * The batch actions may be left null only together; the assertion below requires both or
   * neither, and updateEditableContents relies on that.
   */
  public ShutoffPanel(IGenericServices genericServices, IShutoffStateOwner shutoffStateOwner, Action batchShutOffAction, Action batchTurnOnAction)
  {
    
    
    fShutoffStateOwner = shutoffStateOwner;
    fGenericServices = genericServices;
    fBatchShutoffAction = batchShutOffAction;
    fBatchTurnOnAction = batchTurnOnAction;
    
    IStringLocalizer local = fGenericServices.IGenericServices_getStringLocalizer();
    
    TitleComponentPair[] pairs = new TitleComponentPair[2];
    
    //Add a titled border, and be happy
    setBorder(BorderFactory.createTitledBorder(local.IStringLocalizer_getLocalizedString("ShutoffModeTitleLabel")));
    setLayout(new SimpleVerticalLayout());
    
    //Top of the stack has editable content
    String shutoffLabel = local.IStringLocalizer_getLocalizedString("ShutoffLabel");
    fShutoffCheckBox = new ExtendedJCheckBox();
    pairs[0] = new TitleComponentPair(shutoffLabel, fShutoffCheckBox);
    
    String reportingStatusLabel = local.IStringLocalizer_getLocalizedString("ComponentReportingStatus");
    fShutoffStatusTextArea = new WilyMultiLineLabel();
    
    // A null background makes the label show its parent's background.
    fShutoffStatusTextArea.setBackground(null);
    
    pairs[1] = new TitleComponentPair(reportingStatusLabel, fShutoffStatusTextArea);
    
    JPanel pairsPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, local);
    
    add(pairsPanel);
    
    
    
    
    
    if ( (fBatchShutoffAction != null) || (fBatchTurnOnAction != null) )
    {
        Assertion.wilyAssert( (fBatchShutoffAction != null) && (fBatchTurnOnAction != null));
    
        JPanel batchToolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        batchToolBar.add(new JButton(fBatchShutoffAction));
        batchToolBar.add(new JButton(fBatchTurnOnAction));
        
        add(batchToolBar);
    }
    
    
    // Both updates run once here so the panel opens showing the owner's current state.
    updateUneditableContents();
    updateEditableContents();
  }

  
  
  /**
   * Builds one line for each true condition: the owner's simple name followed by a localized
   * suffix, with lines joined by the localized NewLine string. Example: a non-container that is
   * not shut off, is known to the agent and has data gives only entry 6, CurrentlyReportingSuffix.
   * If it also does not support shutoff, entry 8 adds a second line.
   */
  public void updateUneditableContents()
  {
    SwingAssertion.assertSwingSafe(this);
      
      
    IStringLocalizer local = fGenericServices.IGenericServices_getStringLocalizer();
    String newLine = local.IStringLocalizer_getLocalizedString("NewLine");
    
    
    StringBuffer reportingStatusContent = new StringBuffer();
    
    boolean shutoff = fShutoffStateOwner.isShutoff();
    boolean ancestorShutoff = fShutoffStateOwner.isAncestorShutoff();
    boolean dataAvailable = fShutoffStateOwner.hasDataAvailable();
    boolean knownToAgent = fShutoffStateOwner.isKnownToCurrentAgent();
    boolean container = fShutoffStateOwner.isShutoffContainer();
    boolean shutoffSupported = fShutoffStateOwner.isShutoffSupported();
        
    // Entries 2 to 7 apply only when neither the owner nor an ancestor is shut off, and they split
    // container from non-container. Entries 0, 1 and 8 can add lines on top of them, and an owner
    // that is unknown to the agent but has data matches both entry 4 and entry 6.
    boolean[] states =
    {
        shutoff,
        ancestorShutoff,
        (!container && !shutoff && !ancestorShutoff && knownToAgent && !dataAvailable),
        (container && !shutoff && !ancestorShutoff && knownToAgent && !dataAvailable),
        (!container && !shutoff && !ancestorShutoff && !knownToAgent),
        (container && !shutoff && !ancestorShutoff && !knownToAgent),
        (!container && !shutoff && !ancestorShutoff && dataAvailable),
        (container && !shutoff && !ancestorShutoff && dataAvailable),
        (!shutoffSupported),
    };
    
    
    //Now roll through the tests and build up a status string.
    for (int i=0; i<states.length; i++)
    {
        if (states[i] == true)
        {
            // The separator is added only between entries, so one condition gives no leading
            // newline and no condition gives empty text.
            if (reportingStatusContent.length() > 0)
            {
                reportingStatusContent.append(newLine);
            }
            
            reportingStatusContent.append(fShutoffStateOwner.getSimpleName());
            reportingStatusContent.append(local.IStringLocalizer_getLocalizedString(fShutoffStatusKeys[i]));
        }
    }
    fShutoffStatusTextArea.setText(reportingStatusContent.toString());            
    
  }
  
  
  /**
   * The checkbox and both batch actions are enabled only when the owner supports shutoff.
   */
  public void updateEditableContents()
  {
      SwingAssertion.assertSwingSafe(this);
      
      fShutoffCheckBox.setSelected(fShutoffStateOwner.isShutoff());
      
      boolean shutoffSupported = fShutoffStateOwner.isShutoffSupported();
      fShutoffCheckBox.setEnabled(shutoffSupported);
      if ((fBatchShutoffAction != null) || (fBatchTurnOnAction != null))
      {
          fBatchShutoffAction.setEnabled(shutoffSupported);
          fBatchTurnOnAction.setEnabled(shutoffSupported);
      }
  }
  
  
  public boolean isShutoffSelected()
  {
      return fShutoffCheckBox.isSelected();
  }
  
  
  public void setShutoffSelected(boolean newValue)
  {
      SwingAssertion.assertSwingSafe(this);
      fShutoffCheckBox.setSelected(newValue);
  }
  
  
  /**
   * The producer is added ahead of the owner's action in the chain; each call builds a new chain
   * and a new producer.
   */
  public IExtendedAction getChangeShutoffStateAction()
  {
      CompoundExtendedAction chain = new CompoundExtendedAction();
    
      chain.addExtendedAction(getProduceShutoffSelectedStateAction());
      chain.addExtendedAction(fShutoffStateOwner.getChangeShutoffStateAction());
      
      return chain;
  }
  
  
  
  
  public IExtendedAction getProduceShutoffSelectedStateAction()
  {
      return new ProduceShutoffSelectedStateAction();
  }
  
  
  
  
  /**
   * Marked as a producer; it records the checkbox value when triggered and returns that value as
   * its product.
   */
  private class ProduceShutoffSelectedStateAction
  extends AOneWayExtendedAction
  {
      private static final long serialVersionUID = -3330363565837644367L;
      
      
      private Boolean fShutoffSelected;
      
      
      public ProduceShutoffSelectedStateAction()
      {
          setIsProducer(true);   //Yes, we're the producer
      }
      
     
      public void doTriggerAction(ActionEvent event)
      {
          fShutoffSelected = new Boolean(isShutoffSelected());
      }
      
      
      
      public Object IExtendedAction_getProduct()
      {
          // The product is only available after doTriggerAction has run at least once.
          Assertion.wilyAssert(fShutoffSelected != null);
          return fShutoffSelected;
      }
  }  
}
