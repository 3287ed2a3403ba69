/*
 * Builds the Swing form that publishes an SNMP MIB on the server. The form has a MIB consumer
 * picker, a time resolution chooser and a toolbar with Publish and Cancel buttons. Publish runs
 * one compound action: it checks that SNMP collections exist, validates the form, calls publishMib
 * with the selected frequency and MIB type flags, and then runs the caller's cancel action. Server
 * failures are caught inside publishMib and reported through the console's error dialogs. The
 * owner must call tearDown to release both actions.
 */
package com.dorratra.introscope.console.thornhill.ui.snmp;

import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeResolutionChooser;
import com.dorratra.introscope.console.thornhill.ui.util.SnmpMibConsumerPicker;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.snmp.SnmpException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ValidateAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class PublishMibPanel extends JPanel 
                             implements IValidatable, KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys
{
  private static final long serialVersionUID = -457475949718023442L;
  
  /**
   * Services and console handle are only stored here; initUI dereferences both, so a null argument
   * fails during construction.
   */
  private IGenericServices fGenericServices;
  private ThornhillUserInterface fThornhillUserInterface;
  
  /**
   * Supplied by the owner; it is both the Cancel button's action and the last step of the publish
   * chain, and tearDown releases it here.
   */
  private IExtendedAction fCancelAction;
  private IExtendedAction fPublishMibAction;
  
  private HistoricalRangeTimeResolutionChooser  fHistoricalRangeTimeResolutionChooser;
  private SnmpMibConsumerPicker                 fMibTypePicker;
  
  /**
   * The whole UI, including the publish action chain, is built inside the constructor, so the
   * fields must be assigned before initUI runs.
   */
  public PublishMibPanel( IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface, IExtendedAction cancelAction )
  {
    fGenericServices        = genericServices;
    fThornhillUserInterface = thornhillUserInterface;
    fCancelAction           = cancelAction;
    initUI();
  }
  
  private IGenericServices getGenericServices()
  {
    return fGenericServices;
  }
  
  private IStringLocalizer getStringLocalizer()
  {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }
  
  private ThornhillUserInterface getThornhillUserInterface()
  {
    return fThornhillUserInterface;
  }
  
  private void initUI()
  {
    SwingAssertion.assertSwingSafe( this );
    
    setLayout( new SimpleVerticalLayout( 1 ) );
    
    
    TitleComponentPair[]    pairs = new TitleComponentPair[2];
    FeatureManager          featureManager;
    String                  mibTypePickerTitle; 
    String                  frequencyPickerTitle; 
    int                     quantum;
    JPanel                  editorPanel;
    JPanel                  toolBar;
    JButton                 publishButton;
    JButton                 cancelButton;
    
    featureManager = getThornhillUserInterface().getAllManagersHandle().getFeatureManager();

    mibTypePickerTitle = getStringLocalizer().IStringLocalizer_getLocalizedString( "MibPickerLabel" );
    fMibTypePicker     = new SnmpMibConsumerPicker( getStringLocalizer() );
    pairs[0]           = new TitleComponentPair( mibTypePickerTitle, fMibTypePicker, 11 );

    frequencyPickerTitle = getStringLocalizer().IStringLocalizer_getLocalizedString( "FrequencyPickerLabel" );
    // The master clock quantum is read from the feature manager of the console.
    quantum              = featureManager.getMasterClockQuantumInSeconds();
    // With assertions enabled, this requires the quantum to divide a minute evenly: a quantum of
    // 15 gives 60 % 15 == 0 and passes, while 7 gives 4 and fails.
    assert( 60 % quantum == 0 );
    // The chooser is built with a fixed 60-second frequency.
    fHistoricalRangeTimeResolutionChooser   = new HistoricalRangeTimeResolutionChooser( getGenericServices(), Frequency.getFrequencyInSeconds(60) );
    
    pairs[1]      = new TitleComponentPair( frequencyPickerTitle, fHistoricalRangeTimeResolutionChooser );
    editorPanel   = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel( pairs, getStringLocalizer() );
    
    // Three nested borders: a 5-pixel outer margin on top, left and right with none at the bottom,
    // then an etched line, then 2 pixels of inner padding.
    editorPanel.setBorder( BorderFactory.createCompoundBorder(
    BorderFactory.createCompoundBorder( 
        BorderFactory.createEmptyBorder( 5, 5, 0, 5 ),
        BorderFactory.createEtchedBorder()
      ),
      BorderFactory.createEmptyBorder( 2, 2, 2, 2) ) );
    add( editorPanel );
    
    
    toolBar = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    
    // The form pickers must exist before this call, because the chain validates this panel and
    // publishMib reads both pickers.
    fPublishMibAction   = getPublishMibAction();
    publishButton       = new JButton( fPublishMibAction );
    toolBar.add( publishButton );
    WilyUIUtilities.setLocalizedMnemonic( publishButton, "Publish_Mnemonic", getStringLocalizer() );

    cancelButton        = new JButton( fCancelAction );
    toolBar.add( cancelButton );
    WilyUIUtilities.setLocalizedMnemonic( cancelButton, "Cancel_Mnemonic", getStringLocalizer() );
    
    add( toolBar );
  }
  
  /**
   * Validation with default flags (0).
   */
  public void IValidatable_validate() throws ValidationException
  {
    IValidatable_validate( 0 );
  }
  
  /**
   * Only the MIB picker is checked; the resolution chooser takes no part in validation.
   */
  public void IValidatable_validate( int flags ) throws ValidationException
  {
    fMibTypePicker.IValidatable_validate( flags );
  }
  
  /**
   * Releases both actions, including the one that was passed in; called from
   * PublishMibWindow.tearDown.
   */
  public void tearDown()
  {
    fCancelAction.IExtendedAction_tearDown();
    fPublishMibAction.IExtendedAction_tearDown();
  }
  
  private void publishMib()
  {
    try
    {
      // The selected frequency and the MIB type bit flags go straight to the SNMP collection UI,
      // which performs the server call.
      getThornhillUserInterface().getSnmpCollectionUI().publishMibOnServer( fHistoricalRangeTimeResolutionChooser.getSelectedFrequency(), fMibTypePicker.getMibTypesFlag() );
    }
    catch( SnmpException exception )
    {
      // SNMP, session and activity failures all share one formatted message that embeds the
      // exception text, so the user sees the server's reason.
      String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Unable_To_Publish_Mib_Server_Error", exception.toString() );
      getThornhillUserInterface().reportError2( getGenericServices(), this, message );
    }
    catch( IllegalSessionException exception )
    {
      String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Unable_To_Publish_Mib_Server_Error", exception.toString() );
      getThornhillUserInterface().reportError2( getGenericServices(), this, message );
    }
    catch( IllegalActivityException exception )
    {
      String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Unable_To_Publish_Mib_Server_Error", exception.toString() );
      getThornhillUserInterface().reportError2( getGenericServices(), this, message );
    }
    catch( ServerNotAvailableException exception )
    {
      // An unreachable server gets a fixed message key with no exception detail.
      getThornhillUserInterface().reportError( getGenericServices(), this, "Server_Connection_Error" );
    }
  }
  
  /**
   * Assembles the steps in order: collections-exist enforcement, form validation, the publish
   * itself, then the cancel action, which closes the window in PublishMibWindow. The
   * error-reporting wrapper around the chain shows failures against this panel.
   */
  private IExtendedAction getPublishMibAction()
  {
    CompoundExtendedAction publishAction;
    publishAction = new CompoundExtendedAction( getStringLocalizer().IStringLocalizer_getLocalizedString( "Publish" ) );
    publishAction.addExtendedAction(
      getThornhillUserInterface().getAllManagersHandle().getSnmpCollectionManager().getSnmpCollectionsExistEnforcementAction() );
    publishAction.addExtendedAction( 
      (IExtendedAction)new ValidateAction( getStringLocalizer(), this, new SimpleLocalizableMessage("Publish_Mib_Validation_Error_Prefix") ) );
    publishAction.addExtendedAction( new PublishMibAction() );
    publishAction.addExtendedAction( getCancelAction() );
    return (IExtendedAction)new ErrorReportingExtendedActionWrapper( getGenericServices(), this,
        (IExtendedAction)publishAction );
  }
    
  private IExtendedAction getCancelAction()
  {
    return fCancelAction;
  }
  
  /**
   * Adapts publishMib to the action interface so that it can sit in the compound chain.
   */
  private class PublishMibAction extends AOneWayExtendedAction
  {
    private static final long serialVersionUID = 1081644070633354378L;

    public PublishMibAction()
    {
      super( PublishMibPanel.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Publish") );
    }
    
    public void doTriggerAction( ActionEvent actionEvent )
    {
      publishMib();
    }
  }
}
