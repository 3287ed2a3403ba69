/*
 * Builds the right-click menus for location map content and runs the navigation each item
 * triggers. A caller first sets the jump target, a full metric path, with setFrontendJumpTarget or
 * setAgentJumpTarget, which also relabels the items with the path's last segment, and then asks
 * for the agent or host menu. The four menu items are created once, and their listeners read the
 * shared fJumpTarget only when clicked. The execute methods turn a path into a metric prefix and
 * ask HyperlinkHelper to jump; naming and lookup exceptions are logged through handleCannotJump
 * instead of propagating.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.KLocMapConstants;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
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
import javax.swing.JPanel;

public class ContentPopupMenu {

    private final JPanel fParent;

    private final TypeViewerHelper fHelper;
    
    private final JMenuItem fFrontendJumpItem;
    
    private final JMenuItem fFrontendTriageMapItem;
    
    private final JMenuItem fPrimaryFrontendTriageMapItem;
    
    private final JMenuItem fAgentJumpItem;

    /**
     * Metric path of the content the menu was last opened for; every item shares it, so it must be
     * set before the menu is shown, and the next set call overwrites it.
     */
    private String fJumpTarget;

    private final LocMapController fController; 
    
    public ContentPopupMenu(JPanel parent, LocMapController controller, TypeViewerHelper helper) {
        fParent = parent;
        fController = controller;
        fHelper = helper;
        fFrontendJumpItem = new JMenuItem();
        // A bold 11-point font in the parent's family marks the main choice in each menu.
        fFrontendJumpItem.setFont(new Font(fParent.getFont().getFamily(), Font.BOLD, 11));
        fFrontendTriageMapItem = new JMenuItem();
        fPrimaryFrontendTriageMapItem = new JMenuItem();
        fPrimaryFrontendTriageMapItem.setFont(new Font(fParent.getFont().getFamily(), Font.BOLD, 11));
        fAgentJumpItem = new JMenuItem();
        // Each listener passes fJumpTarget as it is at click time, not at construction, so one set
        // of items serves every row.
        fFrontendJumpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                executeFrontendJumpAction(fJumpTarget);
            }
        });
        fFrontendTriageMapItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                executeFrontendTriageMapAction(fJumpTarget);
            }
        });
        fPrimaryFrontendTriageMapItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                executeFrontendTriageMapAction(fJumpTarget);
            }
        });

        fAgentJumpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                executeAgentAction(fJumpTarget);
            }
        });
    }
    
    /**
     * Reports a failed navigation at info level with the target path, and adds the exception and
     * its stack trace only when debug logging is on.
     */
    private void handleCannotJump(Exception e, String jumpTarget) {
        IModuleFeedbackChannel log = fHelper.getFeedback();
        log.info(Messages.getString("LocMapContentPanel.ContentPopupMenu.GotoLocationMapInfoMessage", jumpTarget));
        if (log.isDebugEnabled()) {
            log.debug(e.getMessage(), e);
        }
    }
    
    /**
     * Outside the primary context the menu offers both the location map jump and the triage map;
     * in the primary context it offers only the bold triage item. The same item objects go into
     * each new menu, and a Swing component has one parent at a time, so an item moves into the
     * most recently built menu.
     */
    public ExtendedJMenu getAgentContentMenu(boolean primaryContext) {
        ExtendedJMenu menu = new ExtendedJMenu();
        if(!primaryContext) {
            menu.add(fFrontendJumpItem);
            menu.add(fFrontendTriageMapItem);
        } else {
            menu.add(fPrimaryFrontendTriageMapItem);
        }    
        return menu;
    }
    
    public ExtendedJMenu getHostContentMenu() {
        ExtendedJMenu menu = new ExtendedJMenu();
        menu.add(fAgentJumpItem);
        return menu;
    }

    /**
     * Supplies the label text for the menu items, or an empty string when the path cannot be
     * parsed as an agent metric prefix, in which case the label is still built but names nothing.
     */
    private String getMetricPathLastSegment(String fullMetricPath) {
        try {
            return AgentMetricPrefix.getAgentMetricPrefix(fullMetricPath).getLastSegment();
        } catch (BadlyFormedNameException e) {
            IModuleFeedbackChannel log = fHelper.getFeedback();
            log.debug(Messages.getString("LocMapContentPanel.ContentPopupMenu.GotoLocationMapInfoMessage", fJumpTarget));
        }
        return "";
    }

    /** PUBLIC API **/
    public void setFrontendJumpTarget(String fullMetricPath) {
        fJumpTarget = fullMetricPath;
        String menuOptionName = getMetricPathLastSegment(fJumpTarget);
        String frontendJumpTargetText = Messages.getString("LocationMapContextualMenuProvider.GotoLocationMap", menuOptionName);
        fFrontendJumpItem.setText(frontendJumpTargetText);
        String frontendViewTriageMapText = Messages.getString("LocationMapContextualMenuProvider.ViewTriageMap", menuOptionName);
        fFrontendTriageMapItem.setText(frontendViewTriageMapText);
        // The primary-context triage item gets the same text as the ordinary one; only its font
        // differs.
        fPrimaryFrontendTriageMapItem.setText(frontendViewTriageMapText);        
    }

    public void setAgentJumpTarget(String fullMetricPath) {
        fJumpTarget = fullMetricPath;
        String menuOptionName = getMetricPathLastSegment(fJumpTarget);
        String agentJumpTargetText = Messages.getString("LocationMapContextualMenuProvider.GotoLocationMap", menuOptionName);
        fAgentJumpItem.setText(agentJumpTargetText);
    }
        
    /** PUBLIC API **/
    public void executeFrontendJumpAction(String fullMetricPath) {
        try {
            // Parsing may throw BadlyFormedNameException; the link is checked before jumping, so
            // an agent that is no longer mounted gets a warning dialog instead of a jump.
            MetricPrefix target = MetricPrefix.getMetricPrefix(fullMetricPath);
            if (HyperlinkHelper.isHyperlinkValid(fHelper, target))
                HyperlinkHelper.jumpToHyperlink(fHelper, target);
            else    //Agent Not mounted anymore
                JOptionPane.showMessageDialog(null,
                                    Messages.getString(Messages.getString("LocMapContentPanel.ContentPopupMenu.UnmountedAgentDetected"), KLocMapConstants.kLocationMapName),
                                    Messages.getString(Messages.getString("LocMapContentPanel.ContentPopupMenu.Alert")), JOptionPane.WARNING_MESSAGE);
        } catch (BadlyFormedNameException e1) {
            handleCannotJump(e1, fJumpTarget);
        } catch (MetricPathNotFoundException e1) {
            handleCannotJump(e1, fJumpTarget);
        } catch (ConstructNotFoundException e1) {
            handleCannotJump(e1, fJumpTarget);
        }
    }

    /** PUBLIC API **/
    public void executeAgentAction(String fullMetricPath) {
        try {
            // Same flow as executeFrontendJumpAction, but it navigates to the agent itself through
            // jumpToAgent.
            MetricPrefix target = MetricPrefix.getMetricPrefix(fullMetricPath);
            if (HyperlinkHelper.isHyperlinkValid(fHelper, target))
                HyperlinkHelper.jumpToAgent(fHelper, target);
            else    //Agent Not mounted anymore
                JOptionPane.showMessageDialog(null,
                                    Messages.getString(Messages.getString("LocMapContentPanel.ContentPopupMenu.UnmountedAgentDetected"), KLocMapConstants.kLocationMapName),
                                    Messages.getString(Messages.getString("LocMapContentPanel.ContentPopupMenu.Alert")), JOptionPane.WARNING_MESSAGE);
        } catch (BadlyFormedNameException e1) {
            handleCannotJump(e1, fJumpTarget);
        } catch (MetricPathNotFoundException e1) {
            handleCannotJump(e1, fJumpTarget);
        } catch (ConstructNotFoundException e1) {
            handleCannotJump(e1, fJumpTarget);
        }
    }

    /** PUBLIC API **/
    public void executeFrontendTriageMapAction(String fullMetricPath){
        // Stays empty until the triage prefix is built, so a failure before that point is logged
        // with an empty target.
        String jumpTarget = "";
        try {
            AgentName businessAgentName = fController.getBusinessAgentName();
            AgentMetricPrefix frontendMetricPrefix;
            // Takes the seventh '|'-separated segment of the current jump target as the frontend
            // name; the triage prefix becomes 'By Frontend|' followed by that segment.
            String frontendName = fJumpTarget.split("\\|")[6];
            frontendMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix("By Frontend|" + frontendName);
            // Combines the business agent from the controller with the frontend prefix; unlike the
            // other actions, this one jumps without first checking that the link is valid.
            MetricPrefix triageMetricPrefix = MetricPrefix.getMetricPrefix(businessAgentName, frontendMetricPrefix);
            jumpTarget = triageMetricPrefix.toString();
            HyperlinkHelper.jumpToHyperlink(fHelper, triageMetricPrefix);
        } catch (BadlyFormedNameException e) {
            handleCannotJump(e, jumpTarget);
        } catch (MetricPathNotFoundException e) {
            handleCannotJump(e, jumpTarget);
        } catch (ConstructNotFoundException e) {
            handleCannotJump(e, jumpTarget);
        }
    }
}
