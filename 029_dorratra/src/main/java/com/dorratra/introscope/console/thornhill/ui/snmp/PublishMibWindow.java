/*
 * Shows the publish-MIB form in its own frame. The frame titles itself from a localized string,
 * places a PublishMibPanel as its content pane at screen position (150, 150), and gives the panel
 * a Cancel action that asks the frame to close. Because Publish ends its chain with that same
 * action, a successful publish closes the frame as well.
 */
package com.dorratra.introscope.console.thornhill.ui.snmp;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJFrame;

import java.awt.event.ActionEvent;

public class PublishMibWindow extends ExtendedJFrame
                              implements KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys, KThornhillUserInterfaceConstants
{
  private static final long serialVersionUID = -4876841136977065611L;
  
  private ThornhillUserInterface    fThornhillUI;
  private PublishMibPanel           fPublishMibPanel;
  
  public PublishMibWindow( IGenericServices genericServices, ThornhillUserInterface thornhillUI )
  {
    super( genericServices, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString( "Publish_Mib_Window_Name" ), "workstation_window_icon16" );
    initialize( thornhillUI );
  }
  
  /**
   * Delegates to the panel, which releases both the publish action and this frame's cancel action.
   */
  public void tearDown()
  {
    fPublishMibPanel.tearDown();
  }
  
  private void initialize( ThornhillUserInterface thornhillUI )
  {
    fThornhillUI  = thornhillUI;
    
    initUI();
  }
  
  private void initUI()
  {
    // Each call to getCancelAction creates a new action; the panel owns this one and tears it
    // down.
    fPublishMibPanel  = new PublishMibPanel( getGenericServices(), fThornhillUI, getCancelAction() );
    setContentPane( fPublishMibPanel );
    setLocation( 150, 150 );
  }
  
  private IExtendedAction getCancelAction()
  {
    return new AOneWayExtendedAction(
        getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel") )
    {
      private static final long serialVersionUID = 8880939083338041301L;

      public void doTriggerAction( ActionEvent event )
      {
        // Goes through the frame's own close request instead of a direct dispose, so the usual
        // frame close handling runs.
        programmaticallyRequestClose();
      }
    };
  }
}
