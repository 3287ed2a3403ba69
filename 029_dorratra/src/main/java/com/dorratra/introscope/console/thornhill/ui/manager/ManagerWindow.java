/*
 * Top-level window that holds a ManagerPanel as its content and a ManagerMenuBar, titled with a
 * localized string built from the logged-in user name and the server host and port. Dirty checks
 * and saving are handed to the panel, and closing tears down the base window, the panel and the
 * menu bar in that order. Hyperlink navigation runs both ways: a static factory turns tree nodes
 * into navigator items aimed at this window class, and displayHyperlinkNavigatorItem selects a
 * tree node or passes a thornhill item to the tree, then raises the window. The time range the
 * window reports comes from the panel's control.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.ALinkTargetWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.linking.AThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.linking.IThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.linking.AHyperlinkNavigatorItem;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

public class ManagerWindow 
extends ALinkTargetWindow 
implements KThornhillUserInterfaceConstants, IHistoricalWindow
{
	
	private static final long serialVersionUID = -924232874619945701L;

	private ManagerPanel fManagerPanel; 
	
	private ManagerMenuBar fMenuBar;
		
	/**************************************************************
	 * Principle Constructor
	 * 
	 * @param genericServices
	 * @param thornhillUI
	 * @param broker
	 * @param historicalQueryRange
	 * @throws ServerNotAvailableException 
	 */
	public ManagerWindow(
			IGenericServices genericServices, 
			ThornhillUserInterface thornhillUI,
			ThornhillWindowBroker broker, HistoricalQueryRange historicalQueryRange) 
	throws ServerNotAvailableException
	{
		// The title string takes three arguments: the logged-in user's name, the host name, and
		// the port string.
		super(
			genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Administrator_Window",
				thornhillUI.
					getNexusUI().
					getNexusManager().
					getLoginSession().
					getLoggedInThornhillUser().
					getUserName(),
				thornhillUI.
					getNexusUI().
					getNexusManager().
					getNexusLocator().
					getNexusHostName(),
				thornhillUI.
					getNexusUI().
					getNexusManager().
					getNexusLocator().
					getNexusPortString()),
			"workstation_explorer_window_icon16",
			"ManagerWindow",
			genericServices,
			broker,
			thornhillUI);
	
		initUI(historicalQueryRange);
	}
	
	/**************************************************************
	 * Initialize the fields to display data related to the selected item. 
	 */
	private void initUI(HistoricalQueryRange historicalQueryRange)
	{
		// The panel gets this window's hyperlink navigator, so the panel's navigation bar and its
		// tree both use the window's navigation history.
		fManagerPanel = 
			new ManagerPanel(
				getGenericServices(), 
				getThornhillUI(), 
				super.getHyperlinkNavigator(),
				historicalQueryRange);
		
		fManagerPanel.setPreferredSize(new Dimension(1000,700));
		// Setting a preferred size of 1000 by 700 and a minimum of 400 by 300 on the content pane
		// makes these the size hints for the window.
		fManagerPanel.setMinimumSize(new Dimension(400,300));
		
		setContentPane(fManagerPanel);
		
		// Created after the panel because the menu bar is given the panel; the panel's time
		// control then receives the menu builder's set-time-range-from-zoom action.
		fMenuBar = new ManagerMenuBar(getGenericServices(), getThornhillUI(), fManagerPanel, this);
		setJMenuBar(fMenuBar);

		//give the time range dialoge access on the same set time range.
		fManagerPanel.getHistoricalQueryRangeControl().
		setSetTimeRangeFromZoomAction(
			fMenuBar.getJHotDrawMenuBuilder().getSetTimeRangeFromZoomAction());
		
		// register help and tree focus keys
		getRootPane().registerKeyboardAction(
			getThornhillUI().getThornhillWindowBroker().getShowHelpWindowAction(),
			"",
			KeyStroke.getKeyStroke(127 + 29,0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Binds key code 84 held with Ctrl, anywhere in the focused window, to the action that
		// focuses the tree.
		getRootPane().registerKeyboardAction(
			getFocusOnTreeAction(),
			"",
			KeyStroke.getKeyStroke(84,InputEvent.CTRL_MASK),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/*******************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#isSavable()
	 */
	public boolean isSavable()
	{
		// Always true, so this window is always treated as one that can be saved.
		return true;
	}
		
	/*************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#isDirty()
	 */
	public boolean isDirty()
	{
		// Reports false until the panel exists.
		boolean dirty = false;
		
		if(fManagerPanel != null)
		{
			dirty = fManagerPanel.isDirty();
		}

		return dirty;
	}	
		
	/**************************************************************************
	 * Call to tear down this window.
	 */
	private void teardownItemBrowserWindow()
	{
		// The base window is torn down first, then the shared MenuUI action map default is
		// cleared, since putting a null value removes the key from UIManager, then the panel and
		// the menu bar.
		super.tearDownALinkTargetWindow();

		UIManager.put("MenuUI.sharedActionMap", null);

		fManagerPanel.teardownItemBrowserPanel();

		fMenuBar.tearDownItemBrowserMenuBar();
	}
	
	/*******************************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#loseDirtyStateSync()
	 */
	public void loseDirtyStateSync()
	{
		// Only a warning is shown, and only when the panel is dirty; nothing is saved.
		SwingAssertion.assertSwingSafe();
		
		if (isDirty())
		{
			informAboutLostStateSync();
		}
	}

	/***********************************************************************************
	 * Not really prompting for anything, just telling the 
	 * user that he has lost his state
	 */
	private void informAboutLostStateSync() {
		
		SwingAssertion.assertSwingSafe();
		
		IStringLocalizer local = getStringLocalizer();
		
		String warningTitle = local.
			IStringLocalizer_getLocalizedString( 
					"Warn_User_About_Lost_State_Title");					 
		
		String warning = local.
			IStringLocalizer_getLocalizedString( 
					"Warn_User_About_Lost_State");		
			
		// The user only gets a warning message dialog with a localized title and text; no choice
		// is offered.
		WilyJDialog.showMessageDialog(
			getGenericServices(), 
			this, 
			warning, 
			warningTitle,
			JOptionPane.WARNING_MESSAGE);			
	}
	
	/******************************************************************************
	 * An action to show the tree
	 * @return AbstractAction
	 */
	private AbstractAction getFocusOnTreeAction()
	{
		AbstractAction focusAction = new AbstractAction()
		{
			private static final long serialVersionUID = -7902709635259705342L;

			public void actionPerformed(ActionEvent e) 
			{
				ManagerTree aTree = fManagerPanel.getAdministratorTree();
				
				// Narrows the selection to its first selected row before focusing; for example,
				// selected rows {3, 7} become row 3 alone, and a null or empty selection is left
				// as it is.
				int [] rows = aTree.getSelectionRows();
				
				if (rows != null && rows.length > 0) {
					aTree.setSelectionRow(rows[0]);
				}
				aTree.requestFocusInWindow();
			}
		};
		return focusAction;
	}
	
	/******************************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#saveDirtyStateSync()
	 */
	public boolean saveDirtyStateSync()
	{
		SwingAssertion.assertSwingSafe();
		
		// True when nothing is dirty or the panel is missing; otherwise it returns the panel's
		// prompt result, which is true without a prompt when no one is logged in.
		boolean flip = true;
		
		if (isDirty())
		{
			if(fManagerPanel != null)
			{
				flip = fManagerPanel.promptToSaveDirtyStateSync();
			}
		}
			
		return flip;
	}
	
	/***************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#getGenericServices()
	 */
	public IGenericServices getGenericServices()
	{
		return super.getGenericServices();
	}

	/***************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.IThornhillWindow#doStandardClose()
	 */
	protected void doStandardClose()
	{
		SwingAssertion.assertSwingSafe();
		
		// Panel and menu teardown runs before the base class close.
		teardownItemBrowserWindow();
		
		super.doStandardClose();
	}
	
	/***************************************************************
	 * The administrator tree window can only display
	 * navigator items that link to an administrator tree node
	 * or to a thornhill item
	 */
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem)
	{
		SwingAssertion.assertSwingSafe();
		
		try
		{
			// Items wrapping a tree node are selected in the tree, and the item comes back only if
			// selectNodeSync succeeds; thornhill navigator items are handed to the tree and always
			// come back; anything else gives null.
			if ( navigatorItem.getItem() instanceof DefaultMutableTreeNode )
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)navigatorItem.getItem();
							
				boolean selectSucceeded = 
					fManagerPanel.getAdministratorTree().selectNodeSync(treeNode);
							
				return selectSucceeded ? navigatorItem : null;
			}
			else if (navigatorItem instanceof IThornhillHyperlinkNavigatorItem)
			{			
				fManagerPanel.getAdministratorTree().
					displayHyperlinkNavigatorItem(
						(IThornhillHyperlinkNavigatorItem)navigatorItem);
			
				return navigatorItem; 
			}		
			else
			{
				return null;
			}
		}
		finally
		{
			// Runs on every path, including null returns and exceptions, so the window is always
			// raised after a navigation attempt.
			bringWindowToFront();
		}
	}
	
	/********************************
	 * Bring the window to the front
	 */
	private void bringWindowToFront()
	{
		// Posted to the event queue, so the window is restored from minimized and brought forward
		// only after the current event, including any tree selection, has finished.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					WilyUIUtilities.restoreWindowIfMinimized(ManagerWindow.this);
					ManagerWindow.this.toFront();
				}
			}
		);
	} 
	
	/*************************************************************************
	 * factory method package accessor
	 * @param treeNode
	 * @param thornhillUI
	 * @return
	 */
	static IHyperlinkNavigatorItem getHyperlinkNavigatorItem(
		DefaultMutableTreeNode treeNode, ThornhillUserInterface thornhillUI) 
	{
		// A node whose user object is an IThornhillItem gets an ItemBrowserNavigationItem; any
		// other node gets an item labelled with its user object's toString, with no icon, always
		// valid, and aimed at this window class.
		if ( treeNode.getUserObject() instanceof IThornhillItem )
		{
			return new ItemBrowserNavigationItem(treeNode, thornhillUI);
		}
		else
		{
			return 	
				new AHyperlinkNavigatorItem(
					treeNode.getUserObject().toString(),
					treeNode)
				{
					public Icon getIcon()
					{
						return null;
					}

					public Class getTargetWindowClass()
					{
						return ManagerWindow.class;
					}

					public boolean isValid()
					{
						return true;
					}
		
				}; // end of AHyperlinkNavigatorItem	
		}
	}	
	
	/********************************************************************************
	 * Navigator item for a tree node holding a thornhill item
	 */
	private static class ItemBrowserNavigationItem
		extends AThornhillHyperlinkNavigatorItem
		implements IThornhillHyperlinkNavigatorItem
	{
		public	ItemBrowserNavigationItem(
			DefaultMutableTreeNode treeNode,
			ThornhillUserInterface thornhillUI)
		{
			// The label comes from the tree node's own toString.
			super(treeNode.toString(), treeNode, thornhillUI);
		}
		
		private DefaultMutableTreeNode getTreeNode()
		{
			return (DefaultMutableTreeNode)getItem();
		}
		
	    /***************************************************************
	     * The gizmo id of the thornhill item
	     */
		public AESEGizmoID getItemGizmoID()
		{
			// getThornhillItem casts the node's user object, which is safe here because the
			// factory creates this class only for nodes holding an IThornhillItem.
			return (getThornhillItem()).getESEGizmoID();
		}
		
		/***************************************************************
		 * The name of the thornhill item
		 */
		public String getName()
		{
			return getThornhillItemName(getThornhillItem());
		}
		
		/** an ItemBrowserNavigationItem is only created if the item is a ThornhillItem*/
		public boolean isValid()
		{
			boolean flip = false;
				
			IThornhillItem thornhillItem = getThornhillItem();

			// Validity is taken entirely from the wrapped thornhill item.
			flip = thornhillItem.isValid();

			return flip;		
		}
		
		/** Item Browse Navigiation Items target the manager window */
		public Class getTargetWindowClass()
		{
			return ManagerWindow.class;
		}
		
		/***************************************************************
		 * @see com.dorratra.ui.linking.AHyperlinkNavigatorItem#getIcon()
		 */
		public Icon getIcon()
		{
			return null;
		}
		
		/**
		 * Read from the node each time instead of being cached, so it reflects the node's current
		 * user object.
		 */
		public IThornhillItem getThornhillItem()
		{
			return 
			(IThornhillItem)getTreeNode().getUserObject();
		}
	}

	/***************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.util.
	 * 			IHistoricalWindow#getHistoricalRange()
	 */
	public HistoricalQueryRange getHistoricalRange()
	{
		return getHistoricalQueryRangeControl().getHistoricalQueryRange();
	}

	/***************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.util.
	 * 			IHistoricalWindow#getHistoricalQueryRangeControl()
	 */
	public HistoricalRangeTimeControl getHistoricalQueryRangeControl()
	{
		// The control is owned by the panel, so the window and the panel read and change one
		// shared range.
		return fManagerPanel.getHistoricalQueryRangeControl();
	}
}
