/*
 * Builds a two-item popup menu for app map table rows: one item jumps to the selected metric
 * prefix in the browse tree, and the other opens the location map viewer for it. Both items share
 * fJumpTarget, which the caller sets through setJumpTarget before the menu is used. Each action
 * first checks the hyperlink with the helper taken from the panel. A lookup failure is logged as
 * an info message on the helper's feedback channel, and an invalid link shows a warning dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.console.thornhill.ui.locmap.KLocMapConstants;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class AppMapTableContextualMenu{
  
  private AppMapTablePanel fPanel;
  /**
   * Shared by both actions and read at click time, so one setJumpTarget call serves both items; it
   * is null until that call.
   */
  private MetricPrefix fJumpTarget;
  
  private JMenuItem jumpMenuItem;
  private JMenuItem locmapMenuItem;
  private TypeViewerHelper fHelper;
  
  public AppMapTableContextualMenu(AppMapTablePanel panel) {
    fPanel = panel;
    fHelper = fPanel.getHelper();
    
    jumpMenuItem = new JMenuItem(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.JumpInBrowseTree")); //$NON-NLS-1$
    // Only the jump item gets the bold size-11 font from the panel's family; the location map item
    // keeps the default font.
    jumpMenuItem.setFont(new Font(fPanel.getFont().getFamily(), Font.BOLD,11));
    locmapMenuItem = new JMenuItem(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.ViewThisLocation")); //$NON-NLS-1$
    
    jumpMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent ae) {
        if (HyperlinkHelper.isHyperlinkValid(fHelper, fJumpTarget)) {
          try {
            // Uses the two-argument jump, which goes to the target in the browse tree without
            // naming a particular viewer.
            HyperlinkHelper.jumpToHyperlink(fHelper, fJumpTarget);
          }
          catch (MetricPathNotFoundException e1) {
            // Both failure kinds log the same browse-tree info message with the target's text and
            // are not rethrown, so the menu stays usable.
            IModuleFeedbackChannel log = fHelper.getFeedback(); 
            log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.JumpBrowseTreeInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
          }
          catch (ConstructNotFoundException e1) {
            IModuleFeedbackChannel log = fHelper.getFeedback(); 
            log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.JumpBrowseTreeInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
          }
        }
        else {
          
          // A null parent makes Swing use its default frame for the dialog; the message is the
          // shared unmounted-agent text from the panel's keys.
          JOptionPane.showMessageDialog(null,
                          com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.UnmountedAgentDetected"),//$NON-NLS-1$
                          com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.WarningDialogTitle"),//$NON-NLS-1$
                          JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    
    locmapMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent ae) {
        if (HyperlinkHelper.isHyperlinkValid(fHelper, fJumpTarget)) {
          try {
            // Names the location map viewer by its canonical class name and passes the map's name,
            // so the jump opens that viewer rather than the browse tree.
            HyperlinkHelper.jumpToHyperlink(fHelper, fJumpTarget, LocMapTypeViewer.class.getCanonicalName(), KLocMapConstants.kLocationMapName);
          }
          catch (MetricPathNotFoundException e) {
            // Both failures log the location-map info message with the target's text instead of
            // the browse-tree one.
            IModuleFeedbackChannel log = fHelper.getFeedback(); 
            log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.ViewLocationMapInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
          }
          catch (ConstructNotFoundException e) {
            IModuleFeedbackChannel log = fHelper.getFeedback(); 
            log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.ViewLocationMapInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
          }
        }
        else {
          // Unlike the jump item, the warning text here is built from the location map name, using
          // this menu's own dialog title key.
          JOptionPane.showMessageDialog(null,
                          com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.UnableToViewLocationMap", KLocMapConstants.kLocationMapName),//$NON-NLS-1$
                          com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTableContextualMenu.WarningDialogTitle"),//$NON-NLS-1$
                          JOptionPane.WARNING_MESSAGE);
        }
      }
    });
  }
  
  public ExtendedJMenu getContextualMenup() {
    // Builds a fresh menu on each call with the jump item first and the location map item second.
    // Both item instances are reused, so adding them here detaches them from any menu returned
    // earlier.
    ExtendedJMenu menu = new ExtendedJMenu();
    menu.add(jumpMenuItem);
    menu.add(locmapMenuItem);
    return menu; 
  }

  public void setJumpTarget(MetricPrefix hyperLink) {
    fJumpTarget = hyperLink;
  }
}
