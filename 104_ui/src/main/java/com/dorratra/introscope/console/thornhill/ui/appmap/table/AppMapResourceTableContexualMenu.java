/*
 * Builds a one-item popup menu that jumps from a selected resources-table row to the matching
 * agent node, using the helper taken from the owning panel. The caller must call setJumpTarget
 * before the item is clicked, because the action reads fJumpTarget only at click time. If the
 * target cannot be resolved, an info message goes to the helper's feedback channel. If the link is
 * not valid, a warning dialog is shown instead.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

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

public class AppMapResourceTableContexualMenu
{

	private AppMapTablePanel fPanel;
	/**
	 * Set only through setJumpTarget and read by the action listener at click time; it is null
	 * until the first call.
	 */
	private MetricPrefix fJumpTarget;
	private JMenuItem fJumpToAgentMenuItem;
	private TypeViewerHelper fHelper;
	
	public AppMapResourceTableContexualMenu(AppMapTablePanel panel)
	{
		fPanel = panel;
		fHelper = fPanel.getHelper();
		
		fJumpToAgentMenuItem = new JMenuItem(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourcesTableContextualMenu.JumpToAgentNode")); //$NON-NLS-1$
		// Uses the panel's font family, made bold at size 11, so the item looks like the panel's
		// own text.
		fJumpToAgentMenuItem.setFont(new Font(fPanel.getFont().getFamily(), Font.BOLD,11));
		fJumpToAgentMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Validity is checked on each click, not when the target is set, so a target that
				// became invalid after it was set still ends in the warning dialog.
				if (HyperlinkHelper.isHyperlinkValid(fHelper, fJumpTarget))
				{
					try
					{
						// Passes the shared static properties of the resources type viewer and the
						// fixed "Resources" label, so the jump opens that viewer for the agent.
						HyperlinkHelper.jumpToAgent(fHelper, fJumpTarget, AppMapResourceMetricsTableListener.fResourcesTypeViewerProperties, "Resources"); //$NON-NLS-1$
					}
					catch (MetricPathNotFoundException e1)
					{
						// Both lookup failures log the same info message with the target's text;
						// neither is rethrown.
						IModuleFeedbackChannel log = fHelper.getFeedback(); 
						log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourcesTableContextualMenu.JumpBrowseTreeInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
					}
					catch (ConstructNotFoundException e1)
					{
						IModuleFeedbackChannel log = fHelper.getFeedback(); 
						log.info(com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapResourcesTableContextualMenu.JumpBrowseTreeInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
					}
				}
				else
				{
					
					// A null parent makes Swing use its default frame for the dialog.
					JOptionPane.showMessageDialog(null,
												  com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.UnmountedAgentDetected"),//$NON-NLS-1$
												  com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages.getString("AppMapTablePanel.WarningDialogTitle"),//$NON-NLS-1$
												  JOptionPane.WARNING_MESSAGE);
				}
			}
		});
	}
	
	public void setJumpTarget(MetricPrefix jumpTarget)
	{
		fJumpTarget = jumpTarget;
	}	
	public ExtendedJMenu getContextualMenu()
	{
		// A new menu is built on each call but the same item instance is added; since a Swing
		// component has only one parent, adding it here removes it from any earlier menu.
		ExtendedJMenu menu = new ExtendedJMenu();
		menu.add(fJumpToAgentMenuItem);
		return menu;
	}
}
