/*
 * Tree model for a single bundle. Its root node wraps the bundle, and the child models, one
 * ConstructsTreeModel for each bundled construct manager, are attached only on the first expand or
 * the first node lookup. startListening walks the console's managers, keeps those that pass the
 * item filter and are visible in the management module editor, and records each child model under
 * its primary item type. getTreeNode forces that loading and then sends the lookup to the matching
 * child model. The model registers itself with the CloseableTracker, whose close calls tearDown.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AGizmoTrackingManager;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.ICloseable;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class BundleTreeModel extends CoalescedTreeModel implements ICloseable, IThornhillItemToTreeNodeMapper {

	private static final long serialVersionUID = -1367953335968061502L;
	
	private final CloseableTracker fCloseableTracker;
	private boolean fStarted = false;
	private ThornhillUserInterface fUserInterface;
	private BundleTreeNode fBundleNode;
	/**
	 * Filled only by addManager and keyed by primary item type; getTreeNode looks child models up
	 * by the item's primary item type.
	 */
	private Map<ItemType, ConstructsTreeModel> fItemTypeToTreeModelMap = new HashMap<ItemType, ConstructsTreeModel>();
	private final IItemFilter fItemFilter;
	private ThornhillBundle fBundle;

	/**
	 * Root node whose expansion triggers the lazy loading of the construct child models.
	 */
	private class BundleTreeNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {
		private static final long serialVersionUID = -599436523861475176L;
		
        public BundleTreeNode(ThornhillBundle bundle) {
			super(bundle);
		}

		@Override
		public void expand(boolean synchronous) {
			startListening(synchronous);
		}
	}

	public BundleTreeModel(IItemFilter itemFilter, ThornhillUserInterface thornhillUI, CloseableTracker closeableTracker, ThornhillBundle bundle) {
		super(bundle,
				new ThornhillObjectComparator(thornhillUI.getCollator(), thornhillUI.getAlertUI().getGenericServices().IGenericServices_getStringLocalizer()));
		
		fUserInterface = thornhillUI;
		fBundle = bundle;
		fCloseableTracker = closeableTracker;
		fItemFilter = itemFilter;
		
		// Registered before any child model exists; each ConstructsTreeModel later receives the
		// same tracker.
		closeableTracker.addCloseable(this);
		
		fBundleNode = new BundleTreeNode(bundle);
		// The root is set asynchronously through the coalesced model rather than immediately.
		setRootAsync(fBundleNode);
	}

	private void addManager(ABundledConstructTrackingConsoleManager bmanager) {
        // Each child model is tied to this bundle and one manager; a second manager with the same
        // primary item type would replace the earlier map entry.
        ConstructsTreeModel treeModel = new ConstructsTreeModel(fUserInterface, fCloseableTracker, fBundle, bmanager);
        fItemTypeToTreeModelMap.put(bmanager.getPrimaryItemType(), treeModel);
        addTreeModelAsync(treeModel);
     }

	/**
	 * Adds a constructs tree model for every bundled manager that is visible in the
	 * management module editor. Only the first call has an effect.
	 * 
	 * @param synchronous
	 */
	public synchronized void startListening(boolean synchronous) {
		// Setting the flag inside this synchronized method means a concurrent expand and lookup
		// run the loop only once.
		if (!fStarted) {
			fStarted = true;
			for ( Map.Entry<ItemType, AGizmoTrackingManager> entry :fUserInterface.getConsole().getConsoleManagersMap().entrySet() ) {
				// A manager is added only if its primary item type passes the filter, it is a
				// bundled construct manager, and it is visible in the management module editor.
				if( fItemFilter.includeItemType(entry.getValue().getPrimaryItemType())) { 
					if ( entry.getValue() instanceof ABundledConstructTrackingConsoleManager ) {
						if ( !((ABundledConstructTrackingConsoleManager)entry.getValue()).isVisibleInManagementModuleEditor()) {
							continue;
				        }
						addManager( (ABundledConstructTrackingConsoleManager)entry.getValue() );
					}
				}
			}
		}
	}

	void setThornhillBundle(ThornhillBundle bundle) {
		// Only the root node's user object changes; the child models keep the bundle they were
		// given at construction.
		fBundleNode.setUserObject(bundle);
	}
	
	@Override
	public void close() {
		tearDown();
	}

	@Override
	public DefaultMutableTreeNode getTreeNode(IThornhillItem item) {
		// Loads the child models first so a lookup works even on an unexpanded node; it returns
		// null for item types that have no child model.
		startListening(true);
		ConstructsTreeModel model = fItemTypeToTreeModelMap.get(item.getType().getPrimaryItemType());
		if (model != null) {
			return model.getTreeNode(item);
		}
		return null;
	}
    
    public BundleTreeNode getRootNode() {
        return fBundleNode;
    }
}
