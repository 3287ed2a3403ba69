/*
 * Base class for the investigator's Swing tree. It turns selected tree nodes into IThornhillItem
 * objects, reports selection changes to subclasses, and lets keyboard users open the context menu
 * or an accessibility tooltip at the lead row. While Control is held, tree selection changes clear
 * the selection broker instead of being reported. Several tree model listeners wait for a node to
 * appear and then select it through the subclass's selectNodeAsync. One of them also stops on a
 * heartbeat check once a StateHelper turns dirty or a time limit passes.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.linking.ILinkTarget;
import com.dorratra.ui.selection.ISelectionChangeInitiator;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AInvestigatorTree extends JTree implements ILinkTarget
{
    private static final long serialVersionUID = -3899356763062096674L;

	protected IGenericServices fGenericServices;
	protected ThornhillUserInterface fThornhillUI;
	
    protected Selection fLastSelection;
	protected TreeSelectionListenerAdapter fTreeSelectionListenerAdapter;

	/**
	 * Upper bound in milliseconds for WaitAndSelectNodeHelper: three seconds after it starts, the
	 * next heartbeat check tears it down even if no matching node appeared.
	 */
	protected static final int kSelectAndWaitMaxTime = 3 * 1000;
	/**
	 * Passed to the heartbeat when the dirty-state check is registered.
	 */
	protected static final int kSelectAndWaitYieldTime = 250;
	
	/**
	 * Lead paths from the most recent selection event; the keyboard handlers use fNewSelectionPath
	 * to find the row where the context menu or tooltip is placed.
	 */
	protected TreePath fOldSelectionPath;
	protected TreePath fNewSelectionPath;

    /**
     * Serves as the mouse listener for right clicks and is also called directly from the keyboard
     * right-click key, so both routes show the same menu.
     */
    private ContextualMenuHelper fContextualMenuHelper = new ContextualMenuHelper();
    
    /**
     * Set from the Control modifier on each key press and cleared when Control is released; while
     * true, selection events clear the broker's selection instead of being reported.
     */
    private boolean fControlKeyPressed;
	/**
	 * Set once the info key has shown a tooltip; while true, focus loss and non-Control key
	 * presses hide that tooltip.
	 */
	private boolean fShowToolTip;

    public AInvestigatorTree () {
        addMouseListener (fContextualMenuHelper);
        addKeyListener(new InvestigatorKeyListener());
        InputMap inputMap = getInputMap ();
        
        // Maps the Control variants of the expand and collapse keys to the same actions as the
        // plain keys, so expanding and collapsing still work while Control is held.
        inputMap.put (KeyboardAccessDefinitions.kExpandKeyCtrl, inputMap.get (KeyboardAccessDefinitions.kExpandKey));
        inputMap.put (KeyboardAccessDefinitions.kCollapseKeyCtrl, inputMap.get (KeyboardAccessDefinitions.kCollapseKey));
        
        this.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                if (fShowToolTip)
                    AccessibilityUtils.hideStandardToolTip(AInvestigatorTree.this);
            }
        });
    }
    
    /**
     * Records both lead paths before deciding, so the paths stay current even when reporting is
     * skipped.
     */
    protected void noticeSelectedItemsChanged(TreeSelectionEvent treeSelectionEvent) {		
        fOldSelectionPath = treeSelectionEvent.getOldLeadSelectionPath();
        fNewSelectionPath = treeSelectionEvent.getNewLeadSelectionPath();
        if (fControlKeyPressed == false)
            noticeSelectedItemsChanged();
        else
        	getSelectionBroker().clearCurrentSelection(this);

    }

    protected abstract void noticeSelectedItemsChanged ();
	public abstract IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem hyperlinkNavigatorItem);

	/**
	 * Returns null for a null path, and through treeNodeToItem also for nodes that are not
	 * DefaultMutableTreeNode or whose user object is not an IThornhillItem.
	 */
	protected static IThornhillItem treePathToItem(TreePath path) {
    	if (path == null) {
    		return null;
    	}
    	
        Object nodeObject = path.getLastPathComponent();
        return treeNodeToItem(nodeObject);
	}
	
	protected static IThornhillItem treeNodeToItem(Object nodeObject) {
    	IThornhillItem item = null;
    	if (nodeObject instanceof DefaultMutableTreeNode) {
	        Object userObject = ((DefaultMutableTreeNode)nodeObject).getUserObject();
	        if (userObject instanceof IThornhillItem) {
	            item = (IThornhillItem)userObject;
	        }
    	}
    	return item;
	}
	
	/**
	 * Unconvertible paths are dropped, so the result can be shorter than the input: three paths
	 * where one node carries a plain string give a two-element array. A null array gives an empty
	 * array.
	 */
	protected static IThornhillItem[] treePathsToItems(TreePath[] paths) {
		Vector<IThornhillItem> holder = new Vector<IThornhillItem>();
		if (paths != null) {
	        for (int i=0; i<paths.length; i++) {
	        	IThornhillItem anItem = treePathToItem(paths[i]);
	        	if (anItem != null) {
	        		holder.add(anItem);
	        	}
	        }
		}
		IThornhillItem[] items = (IThornhillItem[])Array.newInstance(IThornhillItem.class, holder.size());
		items = holder.toArray(items);
		return items; 
	}
	
	protected class TreeSelectionListenerAdapter implements TreeSelectionListener {
		
		/**
		 * Raised only while a vetoed selection is being restored, so the event caused by that
		 * restore is not treated as a new user selection.
		 */
		private boolean fIgnoreSelectionChanges = false;
		
		public TreeSelectionListenerAdapter() {
			super();
		}

		public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
			// Prevent endless loops: This was triggered we set the selection in case of a renaming (or other) veto.
			if ( ! fIgnoreSelectionChanges ) {
                noticeSelectedItemsChanged (treeSelectionEvent);
			}
		}
		
		private void setIgnoreSelectionChanges(boolean ignoreSelecitonChanges) {
			fIgnoreSelectionChanges = ignoreSelecitonChanges;
		}
		
	}

	/**
	 * Handed to the selection broker with the previous path and selection, so a veto can put both
	 * back.
	 */
	protected class ItemBrowserTreeSelectionChangeInitiator implements ISelectionChangeInitiator {

		private final TreePath fPathToSelectOnVeto;
		private final Selection fLastSelectionToSetOnVeto;
		
		public ItemBrowserTreeSelectionChangeInitiator(TreePath pathToSelectOnVeto, Selection lastSelectionToSetOnVeto) {
			super();

			fPathToSelectOnVeto = pathToSelectOnVeto;
			fLastSelectionToSetOnVeto = lastSelectionToSetOnVeto;
		}
		
		/**
		 * Someone blocked the selection change.
		 * We if we don't do anything here, the selection we don't like reamins active.
		 *
		 */
		public void ISelectionChangeInitiator_selectionChangeVetoed()
		{
			// Restore the last selection to match the path being selected again
			fLastSelection = fLastSelectionToSetOnVeto;
			
			// At least we can make the current selection visible (to the user) again!
			fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(true);
			// The ignore flag is raised before this call and lowered only after the scroll;
			// without it, the resulting selection event would report the restored path, which
			// could be vetoed again in an endless loop.
			setSelectionPath(fPathToSelectOnVeto);
			scrollPathToVisible(fPathToSelectOnVeto);
			fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(false);
		}
		
	}
	
    public abstract DefaultMutableTreeNode getTreeNode(IThornhillItem item);
	
	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	protected ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUI;
	}
	
	protected IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	public ImageBroker getImageBroker() {
		return getGenericServices().IGenericServices_getImageBroker();
	}
	
	public SelectionBroker getSelectionBroker() {
		return getGenericServices().IGenericServices_getSelectionBroker();
	}
	
	public IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	public ExtendedActionMonitor getActionMonitor() {
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}

	protected abstract void selectNodeAsync(DefaultMutableTreeNode node);
	
	/**
	 * Waits for a node whose user object equals the given item to show up in the model, then
	 * deregisters itself and selects that node.
	 */
	protected class ItemSelectingTreeModelListener implements TreeModelListener 
	{		
		private final IThornhillItem fThornhillItem;
		
		public ItemSelectingTreeModelListener(IThornhillItem thornhillItem) {
			super();
			fThornhillItem = thornhillItem;
		}
		
		/**
		 * A changed node is handled like an inserted one, so an existing node updated to hold the
		 * item also counts.
		 */
		public void treeNodesChanged(TreeModelEvent e) {
			treeNodesInserted(e);
		}
		public void treeNodesInserted(TreeModelEvent e) {
			if ( e.getChildren() != null )
			{
				for (int i = 0; i < e.getChildren().length; i++) 
				{
					if ( e.getChildren()[i] instanceof DefaultMutableTreeNode ) 
					{
						DefaultMutableTreeNode kid = (DefaultMutableTreeNode) e.getChildren()[i];
						if (fThornhillItem.equals(kid.getUserObject()))
						{
							getModel().removeTreeModelListener(this);
							selectNodeAsync(kid);
						}
					}
				}
			}
		}
		public void treeNodesRemoved(TreeModelEvent e) {
		}
		/**
		 * Structure changes carry no child list, so the item is looked up through getTreeNode; a
		 * null result means it is still absent and the listener stays registered.
		 */
		public void treeStructureChanged(TreeModelEvent e) {
			DefaultMutableTreeNode node = getTreeNode(fThornhillItem);
			if (node != null) {
				treeModel.removeTreeModelListener(this);
				selectNodeAsync(node);
			}
		}
		
	}
	
	/**
	 * Same matching as ItemSelectingTreeModelListener, but after selecting the node it also
	 * switches the container to the type viewer named by the hyperlink.
	 */
	protected class ItemAndTypeviewerSelectingTreeModelListener implements TreeModelListener 
	{		
		private final TypeViewerHyperlinkItem fHyperlink;
		private final TypeViewerContainer fTypeviewerContainer;
		
		public ItemAndTypeviewerSelectingTreeModelListener(
				TypeViewerHyperlinkItem thornhillItem,
				TypeViewerContainer typeViewerContainer) 
		{
			super();
			fHyperlink = thornhillItem;
			fTypeviewerContainer = typeViewerContainer;

		}
		
		public void treeNodesChanged(TreeModelEvent e) {
			treeNodesInserted(e);
		}
		public void treeNodesInserted(TreeModelEvent e) {
			if ( e.getChildren() != null )
			{
				for (int i = 0; i < e.getChildren().length; i++) 
				{
					if ( e.getChildren()[i] instanceof DefaultMutableTreeNode ) 
					{
						DefaultMutableTreeNode kid = (DefaultMutableTreeNode) e.getChildren()[i];
						if (fHyperlink.getItem().equals(kid.getUserObject()))
						{
							getModel().removeTreeModelListener(this);
							selectNodeAsync(kid);
							fTypeviewerContainer.setSelectedTypeViewer(fHyperlink.getTypeViewerProperties());
						}
					}
				}
			}
		}
		public void treeNodesRemoved(TreeModelEvent e) {
		}
		public void treeStructureChanged(TreeModelEvent e) {
			DefaultMutableTreeNode node = getTreeNode((IThornhillItem) fHyperlink.getItem());
			if (node != null) {
				treeModel.removeTreeModelListener(this);
				selectNodeAsync(node);
				fTypeviewerContainer.setSelectedTypeViewer(fHyperlink.getTypeViewerProperties());
			}
		}
		
	}

	/**
	 * The action is created without a construct ID, so it is a consumer and receives its ID later
	 * through IExtendedAction_setConsumable.
	 */
	public IExtendedAction getWaitAndSelectRConstructAction(StateHelper stateHelper) {
		return new WaitAndSelectRConstructAction(stateHelper);
	}
    
	protected class WaitAndSelectRConstructAction extends ATwoWayExtendedAction implements ITreeNodeChecker {
		private static final long serialVersionUID = 8175386211968544122L;
		
		private StateHelper fStateHelper;
		private AESEConstructID fConstructID;
		
		public WaitAndSelectRConstructAction(StateHelper stateHelper) {
			this(stateHelper, null);
		}
		
		public WaitAndSelectRConstructAction(StateHelper stateHelper, AESEConstructID constructID) {
			super();
			setIsConsumer((constructID == null));
			setIsProducer(false);
			
			fStateHelper = stateHelper;
			fConstructID = constructID;
		}

		/**
		 * Does nothing without an ID. Investigator items are selected by a
		 * WaitAndSelectNodeHelper, which registers itself in its constructor, so the object need
		 * not be kept. Any other construct is opened in the manager window through the hyperlink
		 * dispatcher.
		 */
		public void doTriggerAction(ActionEvent actionEvent) {
			if (fConstructID != null) {
				if (InvestigatorWindow.isInvestigatorItem(fConstructID)) {
					new WaitAndSelectNodeHelper(this, fStateHelper);
					
				}
				else
				{
					IThornhillItem thornhillItem = fThornhillUI.lookupThornhillGizmo(fConstructID);

					// Open the item in the manager window
			        ThornhillHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem (fThornhillUI, thornhillItem, ManagerWindow.class);
			        fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
				}
			}
		}

		public void doUndoAction() {
			// Nothing to do
		}

		/**
		 * Accepts an ID directly or takes it from bundled creation parameters; any other
		 * consumable clears the ID, so the next trigger does nothing.
		 */
		public void IExtendedAction_setConsumable(Object consumable) {
			if (consumable instanceof AESEConstructID) {
				fConstructID = (AESEConstructID)consumable;
			}
			else if (consumable instanceof BundledConstructPartialCreationParameters) {
				fConstructID = ((BundledConstructPartialCreationParameters)consumable).getContainedConstructID();
			}
			else {
				fConstructID = null;
			}
		}

		/**
		 * Matches only nodes holding an AThornhillConstruct whose ID equals the one stored; with
		 * no stored ID, equals(null) makes every node fail.
		 */
		public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode) {
			boolean result = false;
			Object userObject = treeNode.getUserObject();
			if (userObject instanceof AThornhillConstruct) {
				AThornhillConstruct construct = (AThornhillConstruct)userObject;
				if (construct.getConstructID().equals(fConstructID)) {
					result = true;
				}
			}
			return result;
		}
		
	}
	
	protected interface ITreeNodeChecker {
		public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode);
	}
	
	/**
	 * Lives from construction until tearDownWaitAndSelectGizmoHelper. That runs on the first
	 * inserted matching node, or from the heartbeat once the state helper is dirty or
	 * kSelectAndWaitMaxTime has passed. Teardown removes the heartbeat behavior, tears down the
	 * state helper and removes the model listener.
	 */
	protected class WaitAndSelectNodeHelper implements TreeModelListener {
		
		private final ITreeNodeChecker fTreeNodeChecker;
		
		private final CheckDirtyStateBehavior fCheckDirtyStateBehavior;
		private final IRegisteredBehavior fRegisteredHandle;
		
		protected WaitAndSelectNodeHelper(ITreeNodeChecker treeNodeChecker, StateHelper stateHelper) {
			super();
			fTreeNodeChecker = treeNodeChecker;
			
			fCheckDirtyStateBehavior = new CheckDirtyStateBehavior(stateHelper);
			
			getModel().addTreeModelListener(this);
			fRegisteredHandle = getGenericServices().IGenericServices_getHeartbeat().addBehavior(fCheckDirtyStateBehavior, "CheckDirtyStateBehavior watches for dirty explorer to cancel autoselect", true, kSelectAndWaitYieldTime, false); // NLS_MISSING_TRANSLATION
		}
		
		public void treeNodesChanged(TreeModelEvent e) {
			return;
		}

		/**
		 * Scans the inserted children only until the first match; each child is cast to
		 * DefaultMutableTreeNode.
		 */
		public void treeNodesInserted(TreeModelEvent e) {
			DefaultMutableTreeNode nodeToSelect = null;
			Object newNodes[] = e.getChildren();
			for (int i = 0; nodeToSelect == null && i < newNodes.length; i++) {
				DefaultMutableTreeNode newTreeNode = (DefaultMutableTreeNode)newNodes[i];
				if (fTreeNodeChecker.ITreeNodeChecker_checkNode(newTreeNode)) {
					nodeToSelect = newTreeNode;
				}
			}
			if (nodeToSelect != null) {
				selectNodeAsync(nodeToSelect);
				// Teardown follows the selection request, so later insertions of matching nodes
				// are ignored.
				tearDownWaitAndSelectGizmoHelper();
			}
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			return;
		}

		public void treeStructureChanged(TreeModelEvent e) {
			return;
		}
		
		public void tearDownWaitAndSelectGizmoHelper() {
			getGenericServices().IGenericServices_getHeartbeat().removeBehavior(fRegisteredHandle);
			fCheckDirtyStateBehavior.tearDownCheckDirtyStateBehavior();
			getModel().removeTreeModelListener(this);
		}
		
		private class CheckDirtyStateBehavior implements ITimestampedRunnable {

			private final StateHelper fStateHelper;
			private final long fStartTime;
			
			private CheckDirtyStateBehavior(StateHelper stateHelper) {
				super();
				fStateHelper = stateHelper;
				// Reads ClockManager time, the same clock the check compares against.
				fStartTime = ClockManager.currentTimeMillis();
			}
			
			public void ITimestampedRunnable_execute(long nowInMillis) {
				// For example, with a start time of 10000, the first run with nowInMillis of 13000
				// or more ends the wait; a dirty state ends it at once.
				if (fStateHelper.isDirty() || nowInMillis >= fStartTime + kSelectAndWaitMaxTime) {
					tearDownWaitAndSelectGizmoHelper();
				}
			}
			
			public void tearDownCheckDirtyStateBehavior() {
				fStateHelper.tearDownStateHelper();
			}
			
		}
	}
	
	protected class InvestigatorKeyListener extends KeyAdapter
	{
		
		public void keyReleased(KeyEvent e)
		{
			if(e.getKeyCode() == KeyEvent.VK_CONTROL)
				fControlKeyPressed = false;
		}
		
		public void keyPressed(KeyEvent e)
		{
			if (fShowToolTip && e.getKeyCode() != KeyEvent.VK_CONTROL)
				AccessibilityUtils.hideStandardToolTip(AInvestigatorTree.this);

			// Recomputed from the event's modifiers on every press, so the flag follows whether
			// Control is down for the current key.
			fControlKeyPressed = false;
			if(e.isControlDown())
				fControlKeyPressed = true;

			// Space and Enter report the current selection again even when it has not changed, for
			// example after a Control-held move left the broker's selection cleared.
			if(e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)
				noticeSelectedItemsChanged();
			else if(KeyboardAccessDefinitions.isRightClickKey(e))
			{
				if(getSelectionBroker().getCurrentSelection() != null && getSelectionBroker().getCurrentSelection().getTopLevelSelectables().size()>0)
				{
					// The menu is placed at the centre of the lead row: bounds at x 20, y 40,
					// width 100, height 18 give the point (70, 49). No menu is shown when the row
					// has no bounds.
					int row = getRowForPath(fNewSelectionPath);
					Rectangle bounds = getRowBounds (row);
					if (bounds != null)
					fContextualMenuHelper.showContextMenuIfNecessarySync (AInvestigatorTree.this, 
							new java.awt.Point (bounds.x + bounds.width / 2, 
												bounds.y + bounds.height / 2));
				}
			}
			else if(KeyboardAccessDefinitions.isVpatInfoKey(e))
			{
				if (getSelectionBroker().getCurrentSelection() != null 
						&& getSelectionBroker().getCurrentSelection().getTopLevelSelectables().size()>0){
			    	
            	    fShowToolTip = true;
            	    
					int row = getRowForPath(fNewSelectionPath);
					IThornhillItem anItem = treePathToItem(fNewSelectionPath);

					// Metric path nodes are switched to their extended tooltip text before the
					// tooltip is shown.
					if (anItem instanceof ThornhillMetricPath) {
						ThornhillMetricPath thornhillMetricPath = (ThornhillMetricPath) anItem;
						thornhillMetricPath.setExtendedToolTip(true);
					}

					Rectangle bounds = getRowBounds (row);
            	    AccessibilityUtils.showStandardToolTip (AInvestigatorTree.this, 
            	    								new java.awt.Point (bounds.x + bounds.width / 2, 
                                                        bounds.y + bounds.height / 2));
				}
			}
		}
	}
	
}
